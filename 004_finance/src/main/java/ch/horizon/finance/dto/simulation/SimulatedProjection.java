package ch.horizon.finance.dto.simulation;

import java.time.LocalDate;
import java.util.List;

/**
 * Projection configuration.
 * Contains target year, start date, withdrawal parameters, and optional target month.
 */
public record SimulatedProjection(
        Long id,
        String name,
        int targetYear,
        LocalDate simulationStart,
        SimulatedWithdrawalParameters withdrawalParameters,
        boolean inflationAdjustedOutput,
        HouseholdContext householdContext,
        Integer targetMonth  // Optional: 1-12
) {
    /**
     * Compact constructor with validation.
     * Validates targetMonth is null or 1-12.
     */
    public SimulatedProjection {
        // targetMonth is optional. Null passes, and any value outside 1 to 12 is rejected at
        // construction, including through the convenience constructors.
        if (targetMonth != null && (targetMonth < 1 || targetMonth > 12)) {
            throw new IllegalArgumentException("Invalid target month");
        }
    }

    /**
     * Convenience: no target month.
     */
    public SimulatedProjection(
            Long id,
            String name,
            int targetYear,
            LocalDate simulationStart,
            SimulatedWithdrawalParameters withdrawalParameters,
            boolean inflationAdjustedOutput,
            HouseholdContext householdContext
    ) {
        this(id, name, targetYear, simulationStart, withdrawalParameters,
                inflationAdjustedOutput, householdContext, null);
    }

    /**
     * Convenience constructor for single-member households.
     * Creates a trivial HouseholdContext where primary = partner.
     */
    public SimulatedProjection(
            Long id,
            String name,
            int targetYear,
            LocalDate simulationStart,
            SimulatedWithdrawalParameters withdrawalParameters,
            boolean inflationAdjustedOutput,
            Long primaryCashMemberId
    ) {
        // Single member: the same id is passed as both ids of HouseholdContext, with an empty list
        // and the projection name as its last argument. targetMonth ends up null through the
        // seven-argument constructor.
        this(id, name, targetYear, simulationStart, withdrawalParameters,
                inflationAdjustedOutput,
                new HouseholdContext(primaryCashMemberId, primaryCashMemberId, List.of(), name));
    }
}
