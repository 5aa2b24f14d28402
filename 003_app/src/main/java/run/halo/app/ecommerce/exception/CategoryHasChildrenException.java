/*
 * 409 problem detail: a category with child categories cannot be deleted. Its detail comes from
 * the default message code of this class.
 */
package run.halo.app.ecommerce.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.ErrorResponseException;

public class CategoryHasChildrenException extends ErrorResponseException {

    public CategoryHasChildrenException() {
        super(HttpStatus.CONFLICT);
    }
}
