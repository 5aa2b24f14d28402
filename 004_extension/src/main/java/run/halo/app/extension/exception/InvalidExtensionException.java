/*
 * An extension that fails validation (HTTP 400); the detail names the kind and the field.
 */
package run.halo.app.extension.exception;

import org.springframework.http.HttpStatus;

import run.halo.app.extension.GroupVersionKind;

public class InvalidExtensionException extends ExtensionException {

    public InvalidExtensionException(GroupVersionKind gvk, String field, String message) {
        super(HttpStatus.BAD_REQUEST, gvk.kind() + " " + field + " " + message, null,
            "problemDetail.extension.invalid", new Object[] {gvk.kind(), field, message});
    }
}
