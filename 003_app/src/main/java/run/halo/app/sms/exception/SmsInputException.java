/*
 * Wraps a Spring web input error so it carries a message-detail code and its arguments for
 * localised error responses.
 */
package run.halo.app.sms.exception;

import org.springframework.lang.Nullable;
import org.springframework.web.server.ServerWebInputException;

/**
 * 扩展 {@link org.springframework.web.server.ServerWebInputException}, 携带消息详情代码及其参数
 *
 */
public class SmsInputException extends ServerWebInputException {

    public SmsInputException(String reason, String messageDetailCode, @Nullable Object... messageDetailArguments) {
        // The two nulls leave the method parameter and cause unset, so only the reason and detail
        // code describe the error.
        super(reason, null, null, messageDetailCode, messageDetailArguments);
    }

}
