/*
 * Calls WeChat's servers for the mini program. A code WeChat refuses gives a
 * BadCredentialsException.
 */
package run.halo.app.core.user.service;

import reactor.core.publisher.Mono;

public interface WeChatMiniProgramService {

    /**
     * Trades the code of {@code wx.login} for the visitor's openId.
     */
    Mono<String> getOpenId(String loginCode);

    /**
     * Trades the code of a phone number button for the number the visitor chose.
     */
    Mono<PhoneNumber> getPhoneNumber(String code);

    /**
     * As WeChat gives it: {@code phoneNumber} carries the country code for numbers outside
     * mainland China, {@code purePhoneNumber} never does.
     */
    record PhoneNumber(String phoneNumber, String purePhoneNumber, String countryCode) {
    }
}
