/*
 * Implements the consulting facade by handing each call to one specialised collaborator, adding
 * only request routing and a little orchestration. Simulations go through the projection
 * calculation service, either by id or by an already loaded projection. buildSimulationOutcome
 * chains report metrics, then recommendations, then the outcome. Comparisons are delegated to the
 * comparison analyzer, which runs both projections itself. Apart from its injected collaborators
 * the class holds no state.
 */
package ch.horizon.finance.service.consulting;

import ch.horizon.finance.dto.consulting.ComparisonAnalysis;
import ch.horizon.finance.dto.consulting.ComparisonSummary;
import ch.horizon.finance.dto.consulting.ConsultingCaseSnapshot;
import ch.horizon.finance.dto.consulting.RecommendationSet;
import ch.horizon.finance.dto.consulting.SimulationOutcome;
import ch.horizon.finance.dto.consulting.SimulationReportMetrics;
import ch.horizon.finance.dto.consulting.SimulationRequest;
import ch.horizon.finance.dto.consulting.ValidationResult;
import ch.horizon.finance.dto.simulation.AnnualCashflowSummary;
import ch.horizon.finance.dto.simulation.ComparisonResult;
import ch.horizon.finance.dto.simulation.SimulationResult;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.service.projection.ProjectionCalculationService;
import ch.horizon.finance.service.simulation.AnnualCashflowSummaryService;
import ch.horizon.finance.service.simulation.SimulationReportDataService;
import ch.horizon.finance.service.simulation.SimulationRunner;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Default-Implementierung der Facade.
 */
@Service
public class DefaultConsultingEngineFacade implements ConsultingEngineFacade {

    /**
     * All collaborators are final and set once by the constructor; each public method uses one or
     * two of them.
     */
    private final AnnualCashflowSummaryService annualCashflows;
    private final ProjectionCalculationService calculationService;
    private final SimulationReportDataService reportDataService;
    private final RecommendationSetFactory recommendationSetFactory;
    private final SimulationOutcomeFactory simulationOutcomeFactory;
    private final ValidationResultFactory validationResultFactory;
    private final ProjectionComparisonAnalyzer projectionComparisonAnalyzer;
    private final ConsultingCaseService consultingCaseService;

    public DefaultConsultingEngineFacade(ProjectionCalculationService calculationService,
                                         SimulationReportDataService reportDataService,
                                         RecommendationSetFactory recommendationSetFactory,
                                         SimulationOutcomeFactory simulationOutcomeFactory,
                                         ValidationResultFactory validationResultFactory,
                                         ProjectionComparisonAnalyzer projectionComparisonAnalyzer,
                                         ConsultingCaseService consultingCaseService,
                                         AnnualCashflowSummaryService annualCashflows) {
        this.annualCashflows = annualCashflows;
        this.calculationService = calculationService;
        this.reportDataService = reportDataService;
        this.recommendationSetFactory = recommendationSetFactory;
        this.simulationOutcomeFactory = simulationOutcomeFactory;
        this.validationResultFactory = validationResultFactory;
        this.projectionComparisonAnalyzer = projectionComparisonAnalyzer;
        this.consultingCaseService = consultingCaseService;
    }

    @Override
    public List<AnnualCashflowSummary> summarizeAnnualCashflows(Long planningId) {
        // Unlike the other methods this one takes a planning id rather than a projection, and the
        // summary service does the whole aggregation.
        return annualCashflows.summarize(planningId);
    }

    @Override
    public ValidationResult validateProjection(Projection projection) {
        // The request-based simulateProjection below uses this same method as its pre-run check.
        return validationResultFactory.fromProjection(projection);
    }

    @Override
    public SimulationResult simulateProjection(Long projectionId) {
        // Passing null as the listener means the run reports no progress; otherwise it behaves
        // like the listener overload for the same id.
        return simulateProjection(projectionId, null);
    }

    @Override
    public SimulationResult simulateProjection(SimulationRequest request,
                                               SimulationRunner.SimulationProgressListener progressListener) {
        // Checks run in this order: null request, optional validation, then routing, so an invalid
        // projection fails before any calculation starts.
        if (request == null) {
            throw new IllegalArgumentException("SimulationRequest must not be null");
        }
        // Validation happens only when the request asks for it and carries an inline projection. A
        // request that names only a projectionId is not validated here, even when
        // validateBeforeRun is set.
        if (request.validateBeforeRun()
                && request.projection() != null
                && !validateProjection(request.projection()).isValid()) {
            throw new IllegalArgumentException("Projection failed validation and cannot be simulated");
        }
        // An inline projection takes precedence, so if both projection and projectionId are set,
        // the id is ignored.
        if (request.projection() != null) {
            return simulateProjection(request.projection(), progressListener);
        }
        if (request.projectionId() != null) {
            return simulateProjection(request.projectionId(), progressListener);
        }
        // Reached only when both projection and projectionId are null, so the caller gets an
        // IllegalArgumentException instead of a null result.
        throw new IllegalArgumentException("SimulationRequest requires either projectionId or projection");
    }

    @Override
    public SimulationResult simulateProjection(Long projectionId,
                                               SimulationRunner.SimulationProgressListener progressListener) {
        // Loading the projection by id is left to the calculation service, and the listener,
        // possibly null, is passed through unchanged.
        return calculationService.calculate(projectionId, progressListener);
    }

    @Override
    public SimulationResult simulateProjection(Projection projection,
                                               SimulationRunner.SimulationProgressListener progressListener) {
        return calculationService.calculate(projection, progressListener);
    }

    @Override
    public SimulationReportMetrics buildReportMetrics(Projection projection, SimulationResult simulationResult) {
        return reportDataService.generateMetrics(projection, simulationResult);
    }

    @Override
    public RecommendationSet generateRecommendations(SimulationReportMetrics metrics) {
        return recommendationSetFactory.create(metrics);
    }

    @Override
    public SimulationOutcome buildSimulationOutcome(Projection projection, SimulationResult simulationResult) {
        // Metrics must exist before recommendations, since recommendations are derived from them.
        // Both then go to the outcome factory together with the given result, so this method does
        // not rerun the simulation.
        SimulationReportMetrics reportMetrics = buildReportMetrics(projection, simulationResult);
        RecommendationSet recommendations = generateRecommendations(reportMetrics);
        return simulationOutcomeFactory.create(projection, simulationResult, reportMetrics, recommendations);
    }

    @Override
    public ConsultingCaseSnapshot buildConsultingCaseSnapshot(Projection activeProjection, SimulationOutcome activeOutcome) {
        // The snapshot is assembled from the given projection and its outcome, and this method
        // itself starts no simulation.
        return consultingCaseService.buildCaseSnapshot(activeProjection, activeOutcome);
    }

    @Override
    public ComparisonResult compareProjections(Projection baselineProjection, Projection proposalProjection) {
        // Each analysis simulates both projections from scratch and builds both result and
        // summary. Calling compareProjections and buildComparisonSummary for the same pair
        // therefore performs four simulations, and this method keeps only the result part.
        ComparisonAnalysis analysis = projectionComparisonAnalyzer.analyze(baselineProjection, proposalProjection);
        return analysis.comparisonResult();
    }

    @Override
    public ComparisonSummary buildComparisonSummary(Projection baselineProjection, Projection proposalProjection) {
        // Returns only the summary part; when either projection is null the analyzer returns an
        // empty analysis and this yields null.
        ComparisonAnalysis analysis = projectionComparisonAnalyzer.analyze(baselineProjection, proposalProjection);
        return analysis.comparisonSummary();
    }
}
