/*
 * Success body of the SMS routes: the HTTP status code and a localized message.
 */
package run.halo.app.sms.response;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class SmsSendResp {
    private int code;
    private String message;
}
