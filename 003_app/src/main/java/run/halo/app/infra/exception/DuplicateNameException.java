/*
 * A name that is already taken (HTTP 409).
 */
package run.halo.app.infra.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

public class DuplicateNameException extends ResponseStatusException {

    public DuplicateNameException(String reason) {
        super(HttpStatus.CONFLICT, reason);
    }
}
