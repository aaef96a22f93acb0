/*
 * Bundles the inputs of one simulation run into a single record. The shorter constructor builds
 * the household context from the projection, so callers that already have a projection need not
 * assemble that context themselves.
 */
package ch.horizon.finance.dto.simulation;

import ch.horizon.finance.lifecycle.LifecycleEvent;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * The canonical constructor takes the household context directly and performs no checks, so any
 * component may be null.
 */
public record SimulationInput(
        SimulatedProjection projection,
        SimulatedScenario scenario,
        List<SimulatedPersona> involvedPersonas,
        List<SimulatedTargetAllocation> targetAllocations,
        List<SimulatedRealEstate> realEstates,
        List<LifecycleEvent> timeline,
        List<SimulatedCashflow> pipeline,
        List<SimulationMember> templateMembers,
        SwissRegulatoryParameters regulatoryParameters,
        SimulationInput.PrecalculatedRates precalculatedRates,
        HouseholdContext householdContext) {
    public SimulationInput(
            SimulatedProjection projection,
            SimulatedScenario scenario,
            List<SimulatedPersona> involvedPersonas,
            List<SimulatedTargetAllocation> targetAllocations,
            List<SimulatedRealEstate> realEstates,
            List<LifecycleEvent> timeline,
            List<SimulatedCashflow> pipeline,
            List<SimulationMember> templateMembers,
            SwissRegulatoryParameters regulatoryParameters,
            PrecalculatedRates precalculatedRates) {
        // Each household value is read from projection.householdContext() when both exist;
        // otherwise the ids become null and the persona list empty. The name falls back to a fixed
        // label only when the projection itself is null, so a projection without household context
        // still supplies its name.
        this(
                projection,
                scenario,
                involvedPersonas,
                targetAllocations,
                realEstates,
                timeline,
                pipeline,
                templateMembers,
                regulatoryParameters,
                precalculatedRates,
                new HouseholdContext(
                        projection != null && projection.householdContext() != null
                                ? projection.householdContext().primaryPersonaId()
                                : null,
                        projection != null && projection.householdContext() != null
                                ? projection.householdContext().primaryCashMemberId()
                                : null,
                        projection != null && projection.householdContext() != null
                                ? projection.householdContext().personaIds()
                                : List.of(),
                        projection != null
                                ? projection.name()
                                : "Haushalt"));
    }

    /**
     * Holds monthly rates supplied ready-made with the input; fee and dividend-yield rates are
     * kept per Long key in maps.
     */
    public record PrecalculatedRates(
            BigDecimal monthlyCashInterestRate,
            BigDecimal monthlyDebitInterestRate,
            BigDecimal monthlyInflationRate,
            Map<Long, BigDecimal> monthlyFeeRates,
            Map<Long, BigDecimal> monthlyDividendYieldRates) {
    }
}
