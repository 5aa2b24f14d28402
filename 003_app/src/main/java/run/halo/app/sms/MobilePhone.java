/*
 * Bean Validation constraint for string fields, parameters and record components that accepts a
 * value only when PhoneNumbers can normalize it as a mobile number. The nested Validator holds no
 * state and delegates the whole check to PhoneNumbers.isPhone.
 */
package run.halo.app.sms;

import jakarta.validation.Constraint;
import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;
import jakarta.validation.Payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.RECORD_COMPONENT})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = MobilePhone.Validator.class)
public @interface MobilePhone {
    // Same message key that PhoneNumbers uses for its own invalid-number errors.
    String message() default "{problemDetail.sms.phone.formatter.error}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    class Validator implements ConstraintValidator<MobilePhone, String> {
        @Override
        public boolean isValid(String value, ConstraintValidatorContext context) {
            // Null counts as valid, so absence must be checked by a separate constraint; an empty
            // string fails because normalize requires at least one allowed character.
            return value == null || PhoneNumbers.isPhone(value);
        }
    }
}
