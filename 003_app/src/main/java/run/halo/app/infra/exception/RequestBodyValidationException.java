/*
 * A request body that failed validation (HTTP 400); the detail lists the errors, resolved through
 * the message source when one is given.
 */
package run.halo.app.infra.exception;

import java.util.Locale;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Getter;

import org.springframework.context.MessageSource;
import org.springframework.context.MessageSourceResolvable;
import org.springframework.http.HttpStatus;
import org.springframework.validation.Errors;
import org.springframework.validation.FieldError;
import org.springframework.web.server.ResponseStatusException;

@Getter
public class RequestBodyValidationException extends ResponseStatusException {

    /**
     * These are the field and global errors of the failed binding. The Lombok getter exposes them.
     */
    private final Errors errors;

    public RequestBodyValidationException(Errors errors) {
        // The reason is fixed. The joined error list is passed as the single argument {0}, so
        // createErrorResponse sees non-empty arguments and never substitutes this reason.
        super(HttpStatus.BAD_REQUEST, "Invalid request body");
        this.errors = errors;
    }

    /**
     * This variant runs when no message source is at hand. Each error shows its default message.
     */
    @Override
    public Object[] getDetailMessageArguments() {
        return new Object[] {describe(error -> error.getDefaultMessage())};
    }

    @Override
    public Object[] getDetailMessageArguments(MessageSource messageSource, Locale locale) {
        // createErrorResponse uses this variant. Each error is resolved through its own codes in
        // the request's locale.
        return new Object[] {describe(error -> messageSource.getMessage(error, locale))};
    }

    /**
     * Example: a field error on "email" with message "must not be blank" plus a global error
     * "passwords differ" gives "email: must not be blank; passwords differ". With no errors the
     * result is an empty string.
     */
    private String describe(Function<MessageSourceResolvable, String> message) {
        return errors.getAllErrors().stream()
            .map(error -> (error instanceof FieldError field ? field.getField() + ": " : "")
                + message.apply(error))
            .collect(Collectors.joining("; "));
    }
}
