/*
 * 400 problem detail. The detail message code, when given, is resolved from the message bundle;
 * the detail text is the fallback.
 */
package run.halo.app.ecommerce.exception;

import org.springframework.http.HttpStatus;
import org.springframework.http.ProblemDetail;
import org.springframework.web.ErrorResponseException;

public class BadRequestException extends ErrorResponseException {

    public BadRequestException(String detail) {
        this(null, null, detail, null);
    }

    public BadRequestException(String messageCode, Object[] args, String detail) {
        this(messageCode, args, detail, null);
    }

    public BadRequestException(String messageCode, Object[] args, String detail,
        Throwable cause) {
        super(HttpStatus.BAD_REQUEST, ProblemDetail.forStatusAndDetail(HttpStatus.BAD_REQUEST,
            detail), cause, messageCode, args);
    }
}
