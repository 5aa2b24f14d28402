/*
 * 409 problem detail: the resource is still referenced and cannot be deleted. Its detail comes
 * from the default message code of this class.
 */
package run.halo.app.ecommerce.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.ErrorResponseException;

public class DeleteConstraintException extends ErrorResponseException {

    public DeleteConstraintException() {
        super(HttpStatus.CONFLICT);
    }
}
