/*
 * An extension error with an HTTP status and a problem-detail message code.
 */
package run.halo.app.extension.exception;

import org.springframework.http.HttpStatusCode;
import org.springframework.web.server.ResponseStatusException;

public class ExtensionException extends ResponseStatusException {

    public ExtensionException(HttpStatusCode status, String reason, Throwable cause,
        String messageDetailCode, Object[] messageDetailArguments) {
        super(status, reason, cause, messageDetailCode, messageDetailArguments);
    }
}
