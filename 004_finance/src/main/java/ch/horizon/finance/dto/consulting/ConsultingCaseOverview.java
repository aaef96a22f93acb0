package ch.horizon.finance.dto.consulting;

import ch.horizon.core.model.Currency;
import ch.horizon.finance.model.projection.ProjectionSimulationChangeArea;
import ch.horizon.finance.model.projection.ProjectionType;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * Lightweight planning basis overview for planning overviews.
 *
 * @param financialPlanId          the reusable planning basis
 * @param financialPlanName        the readable name of the planning basis
 * @param financialPlanDescription the optional description of the planning basis
 * @param activeProjectionId       the editable active projection inside the plan
 * @param activeProjectionName     the display name of the active projection
 * @param activeProjectionType     the semantic type of the active projection
 * @param simulationStart          the shared simulation start date of the plan
 * @param targetYear               the derived planning horizon year
 * @param scenarioName             the main choice on the active projection
 * @param baseCurrency             the main currency used in the plan
 * @param lifeExpectancy           the shared planning horizon in years
 * @param baselineProjectionId      the original projection in the plan
 * @param proposalProjectionId      the active projection used if it is a proposal
 * @param probabilityOfSuccess     current probability result, or null if missing
 * @param lastSimulationAt         timestamp of the last simulation, or null if missing
 * @param simulationStaleSince     fachliche Kerneingaben wurden nach diesem Zeitpunkt geändert
 * @param simulationStaleArea      fachlicher Bereich der letzten Änderung
 * @param lastUpdated              timestamp of the most recent basis change
 */
public record ConsultingCaseOverview(
        Long financialPlanId,
        String financialPlanName,
        String financialPlanDescription,
        Long activeProjectionId,
        String activeProjectionName,
        ProjectionType activeProjectionType,
        LocalDate simulationStart,
        Integer targetYear,
        String scenarioName,
        Currency baseCurrency,
        Integer lifeExpectancy,
        Long baselineProjectionId,
        Long proposalProjectionId,
        BigDecimal probabilityOfSuccess,
        LocalDateTime lastSimulationAt,
        LocalDateTime simulationStaleSince,
        ProjectionSimulationChangeArea simulationStaleArea,
        LocalDateTime lastUpdated
) {
}
