/*
 * A missing resource (HTTP 404), with an optional problem-detail message code.
 */
package run.halo.app.infra.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

public class NotFoundException extends ResponseStatusException {

    public NotFoundException(String reason) {
        super(HttpStatus.NOT_FOUND, reason);
    }

    /**
     * The cause is null. detailCode and detailArgs replace the message code derived from the
     * class, so Exceptions.createErrorResponse looks up this code with these arguments in the
     * message bundle.
     */
    public NotFoundException(String detailCode, Object[] detailArgs, String reason) {
        super(HttpStatus.NOT_FOUND, reason, null, detailCode, detailArgs);
    }
}
