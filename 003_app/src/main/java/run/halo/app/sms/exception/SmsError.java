/*
 * An SMS failure answered with its status (400 unless given) and a problem-detail message code
 * with its arguments.
 */
package run.halo.app.sms.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

public class SmsError extends ResponseStatusException {

    public SmsError(String reason, Throwable cause, String messageDetailCode,
        Object[] messageDetailArguments) {
        this(reason, HttpStatus.BAD_REQUEST, cause, messageDetailCode, messageDetailArguments);
    }

    public SmsError(String reason, HttpStatus status, Throwable cause, String messageDetailCode,
        Object[] messageDetailArguments) {
        super(status, reason, cause, messageDetailCode, messageDetailArguments);
    }
}
