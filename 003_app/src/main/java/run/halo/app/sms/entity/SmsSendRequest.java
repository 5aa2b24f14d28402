/*
 * Holds the request parameters for sending an SMS code: the phone number, its region, and whether
 * it is for login or sign-up.
 */
package run.halo.app.sms.entity;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 入口: 发送短信时的参数
 *
 */
@Data
@Accessors(chain = true)
public class SmsSendRequest {

    private String phoneNum;
    private String phoneRegion;
    /**
     * Defaults to login, so a request that omits the purpose is treated as a login code.
     */
    private SendType sendType = SendType.login;

    public enum SendType {
        // 登录
        login,
        // 注册
        sign
    }

}
