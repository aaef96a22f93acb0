/*
 * Declares a Bean Validation constraint whose check runs in FutureOrCurrentYearValidator. It
 * carries only the standard message, groups and payload attributes. It can be placed on fields,
 * getters, parameters or other annotations and is kept at runtime for the validator to read.
 */
package ch.horizon.core.validation.constraints;

import static java.lang.annotation.ElementType.ANNOTATION_TYPE;
import static java.lang.annotation.ElementType.FIELD;
import static java.lang.annotation.ElementType.METHOD;
import static java.lang.annotation.ElementType.PARAMETER;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.Target;

/**
 * The annotated year must be the current year or a later one.
 */
@Documented
@Constraint(validatedBy = FutureOrCurrentYearValidator.class)
@Target({FIELD, METHOD, PARAMETER, ANNOTATION_TYPE})
@Retention(RUNTIME)
public @interface FutureOrCurrentYear {

    // Reuses the standard FutureOrPresent message key.
    String message() default "{jakarta.validation.constraints.FutureOrPresent.message}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
