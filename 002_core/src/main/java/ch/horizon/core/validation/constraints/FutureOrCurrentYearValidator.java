/*
 * Checks that an Integer year is the current year or later, using an injected Clock when one
 * exists and the system clock otherwise. A null value passes, leaving null checks to other
 * constraints.
 */
package ch.horizon.core.validation.constraints;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.time.Clock;
import java.time.LocalDate;

import org.springframework.beans.factory.annotation.Autowired;

public class FutureOrCurrentYearValidator implements ConstraintValidator<FutureOrCurrentYear, Integer> {

    @Autowired(required = false)
    private Clock clock;

    @Override
    public boolean isValid(Integer value, ConstraintValidatorContext context) {
        if (value == null) {
            return true;
        }
        LocalDate now = clock != null ? LocalDate.now(clock) : LocalDate.now();
        return value >= now.getYear();
    }
}
