package ch.horizon.finance.model.persona;

import ch.horizon.finance.model.pension.RetirementMode;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Pure validation rules for a persona, independent of the UI framework.
 * Returns i18n keys so the caller decides how keys are resolved.
 */
public final class PersonaValidation {

    public static final int TEXT_LIMIT = 255;
    public static final int RETIREMENT_AGE_MIN = 0;
    public static final int RETIREMENT_AGE_MAX = 100;
    /** Valid range of BFS municipality numbers. */
    public static final int BFS_MIN = 1;
    public static final int BFS_MAX = 6999;
    public static final int TAX_SCALE = 4;
    public static final int TAX_INTEGER_DIGITS = 6;

    private static final String PREFIX = "persona.validation.";

    private PersonaValidation() {
    }

    /** Required and max 255. Never null. */
    public static Optional<String> nameError(String value) {
        if (value == null || value.isBlank()) {
            return error("name-required");
        }
        return textError(value);
    }

    /** Max 255, null and empty pass. Never null. */
    public static Optional<String> textError(String value) {
        // length() counts UTF-16 code units, so some characters count as two.
        return value != null && value.length() > TEXT_LIMIT ? error("text-length") : Optional.empty();
    }

    /** Required, not after today. */
    public static Optional<String> birthDateError(LocalDate birthDate, LocalDate today) {
        if (birthDate == null) {
            return error("birth-date-required");
        }
        return birthDate.isAfter(today) ? error("birth-date-future") : Optional.empty();
    }

    /** Blank passes (not required), otherwise Swiss four digits from 1000; never 0xxx. */
    public static Optional<String> zipCodeError(String value) {
        // matches() must cover the whole string, so "0123", "123" and " 1234" all fail.
        return value == null || value.isEmpty() || value.matches("[1-9][0-9]{3}")
                ? Optional.empty() : error("zip-code");
    }

    /** Optional, otherwise within the BFS range. */
    public static Optional<String> bfsNumberError(Integer value) {
        // && binds tighter than ||, so a null value returns before any unboxing.
        return value == null || value >= BFS_MIN && value <= BFS_MAX
                ? Optional.empty() : error("bfs-number");
    }

    /**
     * Required, plain number > 0, at most TAX_SCALE decimals (trailing zeros are
     * harmless) and at most TAX_INTEGER_DIGITS integer digits. Never null.
     */
    public static Optional<String> taxMultiplierError(BigDecimal value) {
        if (value == null) {
            return error("tax-required");
        }
        if (value.signum() <= 0) {
            return error("tax-positive");
        }
        BigDecimal normalized;
        try {
            normalized = value.stripTrailingZeros();
        } catch (ArithmeticException e) {
            return error("tax-precision");
        }
        // Example: 1.23450 strips to 1.2345 (scale 4) and passes. 100 strips to 1E+2, which has
        // precision 1 and scale -2, giving 1 − (−2) = 3 integer digits. The long cast keeps that
        // subtraction from overflowing int.
        if (normalized.scale() > TAX_SCALE
                || (long) normalized.precision() - normalized.scale() > TAX_INTEGER_DIGITS) {
            return error("tax-precision");
        }
        return Optional.empty();
    }

    /** Required and in range only in FIXED_AGE mode; SWR_BASED ignores the field. */
    public static Optional<String> retirementAgeError(RetirementMode mode, Integer age) {
        if (mode != RetirementMode.FIXED_AGE) {
            return Optional.empty();
        }
        if (age == null) {
            return error("age-required");
        }
        // Both bounds are inclusive, so 0 and 100 pass.
        return age >= RETIREMENT_AGE_MIN && age <= RETIREMENT_AGE_MAX
                ? Optional.empty() : error("age-range");
    }

    /** First invalid rule as an i18n key. */
    public static Optional<String> firstError(Persona person, LocalDate today) {
        // Every rule is evaluated before the stream runs, and the first failure in this order is
        // reported. A null taxData throws here.
        return Stream.of(
                nameError(person.getFirstName()),
                birthDateError(person.getBirthDate(), today),
                selectionError(person.getGender()),
                selectionError(person.getCivilStatus()),
                selectionError(person.getRetirementMode()),
                retirementAgeError(person.getRetirementMode(), person.getTargetRetirementAge()),
                selectionError(person.getTaxData().getCanton()),
                zipCodeError(person.getTaxData().getZipCode()),
                bfsNumberError(person.getTaxData().getBfsNumber()),
                taxMultiplierError(person.getTaxData().getTaxMultiplierCanton()),
                taxMultiplierError(person.getTaxData().getTaxMultiplierMunicipality()),
                textError(person.getTaxData().getConfessionType())
        ).flatMap(Optional::stream).findFirst();
    }

    private static Optional<String> selectionError(Object value) {
        return value == null ? error("selection-required") : Optional.empty();
    }

    private static Optional<String> error(String key) {
        return Optional.of(PREFIX + key);
    }
}
