/*
 * Checks that the year validator compares against the year of an injected Clock, in that clock's
 * zone. It also checks that null is accepted and that the system clock applies when the validator
 * is built without Spring.
 */
package ch.horizon.core.validation.constraints;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Clock;
import java.time.Instant;
import java.time.Year;
import java.time.ZoneId;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.validation.beanvalidation.LocalValidatorFactoryBean;

class FutureOrCurrentYearValidatorTest {

    record Plan(@FutureOrCurrentYear Integer targetYear) {
    }

    @Test
    void yearIsComparedInTheZoneOfTheClockBean() {
        // 23:30 UTC on New Year's Eve is already the next year in Zurich.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            // Registering the Clock bean lets LocalValidatorFactoryBean inject it into the
            // validator it creates.
            context.registerBean(Clock.class, () -> Clock.fixed(Instant.parse("2030-12-31T23:30:00Z"), ZoneId.of("Europe/Zurich")));
            context.registerBean(LocalValidatorFactoryBean.class);
            context.refresh();
            LocalValidatorFactoryBean validator = context.getBean(LocalValidatorFactoryBean.class);

            // In Zurich 2030 is already past, giving one violation, even though the instant is
            // still in 2030 in UTC.
            assertEquals(1, validator.validate(new Plan(2030)).size());
            assertTrue(validator.validate(new Plan(2031)).isEmpty());
            // A null year is valid.
            assertTrue(validator.validate(new Plan(null)).isEmpty());
        }
    }

    @Test
    void withoutClockTheSystemYearApplies() {
        FutureOrCurrentYearValidator validator = new FutureOrCurrentYearValidator();
        int year = Year.now().getValue();

        // A null context is enough for these calls.
        assertTrue(validator.isValid(year, null));
        assertFalse(validator.isValid(year - 1, null));
    }
}
