/*
 * Builds yearly cashflow summaries for one projection inside a read-only transaction. It loads the
 * projection, runs the full projection calculation, and hands the result to
 * AnnualCashflowSummary.from with a callback. That callback values each transaction amount through
 * a PlanningCurrencyValuation tied to the projection and FxEngine, using the transaction's
 * portfolio and its month's date.
 */
package ch.horizon.finance.service.simulation;

import ch.horizon.finance.dto.simulation.AnnualCashflowSummary;
import ch.horizon.finance.dto.simulation.SimulationResult;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.service.projection.ProjectionCalculationService;
import ch.horizon.finance.service.projection.ProjectionService;

import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AnnualCashflowSummaryService {

    private final ProjectionService projections;

    private final ProjectionCalculationService calculations;

    private final FxEngine fxEngine;

    public AnnualCashflowSummaryService(ProjectionService projections,
                                        ProjectionCalculationService calculations,
                                        FxEngine fxEngine) {
        this.projections = projections;
        this.calculations = calculations;
        this.fxEngine = fxEngine;
    }

    @Transactional(readOnly = true)
    public List<AnnualCashflowSummary> summarize(Long planningId) {
        // An unknown id fails with an IllegalArgumentException that carries no message.
        Projection planning = projections.getEntity(planningId)
                .orElseThrow(IllegalArgumentException::new);
        // The valuation is created once per call and shared by every callback invocation.
        PlanningCurrencyValuation valuation = new PlanningCurrencyValuation(planning, fxEngine);
        SimulationResult result = calculations.calculate(planning, null);
        return AnnualCashflowSummary.from(
                result,
                (month, transaction) -> valuation.value(
                        transaction.amount(),
                        transaction.portfolioId(),
                        month.getDate()));
    }
}
