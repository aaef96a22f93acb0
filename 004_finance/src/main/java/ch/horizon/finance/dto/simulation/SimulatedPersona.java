/*
 * Immutable persona snapshot that gives the age in whole years and the tax context in force on a
 * date, or 0 and null when the inputs are missing.
 */
package ch.horizon.finance.dto.simulation;

import ch.horizon.finance.model.persona.CivilStatus;
import ch.horizon.finance.model.persona.Gender;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.Period;
import java.util.List;

public record SimulatedPersona(
        Long id,
        String name,
        LocalDate birthDate,
        Integer targetRetirementAge,
        Gender gender,
        CivilStatus civilStatus,
        BigDecimal taxMultiplier,
        List<SimulatedTaxContext> taxTimeline
) {

    public int getAgeAt(LocalDate date) {
        if (birthDate == null || date == null) return 0;
        // Only completed years count: for a birth date of 1960-06-15 the age is 64 on 2025-06-14
        // and 65 one day later.
        return Period.between(birthDate, date).getYears();
    }

    // Latest tax context that is already valid at the given date
    public SimulatedTaxContext getTaxDataAt(LocalDate date) {
        if (taxTimeline == null || taxTimeline.isEmpty()) return null;
        // Entries that start after the date are dropped, and the latest remaining start wins; if
        // every entry starts later, the result is null.
        return taxTimeline.stream()
                .filter(tc -> !tc.validFrom().isAfter(date))
                .sorted((a, b) -> b.validFrom().compareTo(a.validFrom()))
                .findFirst()
                .orElse(null);
    }
}
