/*
 * Assembles the consulting-case snapshot shown to an advisor for one active projection. It
 * validates the projection and picks a baseline and a proposal from the projections of the same
 * financial plan. It simulates the outcome if none is supplied, and compares baseline and proposal
 * when they are distinct and both valid. Missing regulatory configuration and out-of-range
 * simulation results are turned into validation diagnostics instead of exceptions. The final
 * validation result then feeds the data gaps, the tasks from CaseTaskFactory, the case status and
 * the advisor summary, all returned together.
 */
package ch.horizon.finance.service.consulting;

import ch.horizon.core.data.base.exception.BusinessValidationException;
import ch.horizon.core.data.base.model.AbstractBaseEntity;
import ch.horizon.finance.domain.projection.ProjectionSearch;
import ch.horizon.finance.dto.consulting.AdvisorSnapshot;
import ch.horizon.finance.dto.consulting.CaseTask;
import ch.horizon.finance.dto.consulting.ComparisonSummary;
import ch.horizon.finance.dto.consulting.ConsultingCase;
import ch.horizon.finance.dto.consulting.ConsultingCaseSnapshot;
import ch.horizon.finance.dto.consulting.ConsultingCaseStatus;
import ch.horizon.finance.dto.consulting.DataGap;
import ch.horizon.finance.dto.consulting.RecommendationSet;
import ch.horizon.finance.dto.consulting.SimulationOutcome;
import ch.horizon.finance.dto.consulting.SimulationReportMetrics;
import ch.horizon.finance.dto.consulting.ValidationDiagnostic;
import ch.horizon.finance.dto.consulting.ValidationResult;
import ch.horizon.finance.dto.simulation.SimulationResult;
import ch.horizon.finance.model.plan.FinancialPlan;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.service.projection.ProjectionCalculationService;
import ch.horizon.finance.service.projection.ProjectionService;
import ch.horizon.finance.service.simulation.SimulationReportDataService;
import ch.horizon.finance.service.strategy.RegulatoryConfigurationException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ConsultingCaseService {

	private final ProjectionService projectionService;
	private final ValidationResultFactory validationResultFactory;
	private final ProjectionComparisonAnalyzer projectionComparisonAnalyzer;
	private final RecommendationSetFactory recommendationSetFactory;
	private final SimulationOutcomeFactory simulationOutcomeFactory;
	private final DataGapFactory dataGapFactory;
	private final CaseTaskFactory caseTaskFactory;
	private final ProjectionCalculationService calculationService;
	private final SimulationReportDataService reportDataService;

	public ConsultingCaseService(
			ProjectionService projectionService,
			ValidationResultFactory validationResultFactory,
			ProjectionComparisonAnalyzer projectionComparisonAnalyzer,
			RecommendationSetFactory recommendationSetFactory,
			SimulationOutcomeFactory simulationOutcomeFactory,
			DataGapFactory dataGapFactory,
			CaseTaskFactory caseTaskFactory,
			ProjectionCalculationService calculationService,
			SimulationReportDataService reportDataService) {
		this.projectionService = projectionService;
		this.validationResultFactory = validationResultFactory;
		this.projectionComparisonAnalyzer = projectionComparisonAnalyzer;
		this.recommendationSetFactory = recommendationSetFactory;
		this.simulationOutcomeFactory = simulationOutcomeFactory;
		this.dataGapFactory = dataGapFactory;
		this.caseTaskFactory = caseTaskFactory;
		this.calculationService = calculationService;
		this.reportDataService = reportDataService;
	}

	/**
	 * Builds the snapshot in a fixed order: validate, resolve variants, obtain the outcome and
	 * comparison, then derive gaps, tasks, status and summary from the possibly enriched
	 * validation result.
	 */
	public ConsultingCaseSnapshot buildCaseSnapshot(Projection activeProjection, SimulationOutcome activeOutcome) {
		ValidationResult validationResult = validationResultFactory.fromProjection(activeProjection);
		Projection baselineProjection = resolveBaselineProjection(activeProjection);
		Projection proposalProjection = resolveProposalProjection(activeProjection, baselineProjection);

		// A supplied outcome is reused; otherwise it is computed inside the try block so that
		// regulatory and range failures can be caught.
		SimulationOutcome resolvedOutcome = activeOutcome;
		ComparisonSummary comparisonSummary = null;
		try {
			if (resolvedOutcome == null) {
				resolvedOutcome = buildOutcome(activeProjection);
			}

			// The comparison needs two distinct projections, and both must be valid. For example,
			// if the active projection is baseline 10 and the proposal is 12, projection 12 is
			// validated too before analyze runs.
			if (baselineProjection != null && proposalProjection != null
					&& !baselineProjection.getId().equals(proposalProjection.getId())
					&& validationResult.isValid()) {
				Projection otherProjection = baselineProjection.getId().equals(activeProjection.getId())
						? proposalProjection
						: baselineProjection;
				if (validationResultFactory.fromProjection(otherProjection).isValid()) {
					comparisonSummary = projectionComparisonAnalyzer.analyze(baselineProjection, proposalProjection)
							.comparisonSummary();
				}
			}
		} catch (RegulatoryConfigurationException exception) {
			validationResult = ValidationResultFactory.withMissingRegulatoryConfiguration(validationResult, exception);
		} catch (BusinessValidationException exception) {
			// Only the out-of-range result error is absorbed; every other business validation
			// error propagates to the caller. The absorbed error is attached as a blocking ERROR
			// on the active projection's scenario field.
			if (!"#simulation.validation.result-out-of-range".equals(exception.getI18nKey())) {
				throw exception;
			}
			var diagnostics = new ArrayList<>(validationResult.diagnostics());
			diagnostics.add(new ValidationDiagnostic(
					"simulation.validation.result-out-of-range",
					ValidationDiagnostic.Severity.ERROR,
					"Projection",
					activeProjection.getId(),
					"scenario",
					true,
					"simulation.validation.result-out-of-range",
					"simulation.validation.result-out-of-range.fix"));
			validationResult = new ValidationResult(diagnostics);
		}
		// Uses the final validation result, so diagnostics added in the catch blocks also become
		// data gaps and tasks.
		List<DataGap> dataGaps = dataGapFactory.create(validationResult);
		List<CaseTask> caseTasks = caseTaskFactory.create(validationResult, resolvedOutcome, comparisonSummary, dataGaps);
		// Plan id, plan name and projection ids are null-safe, so a null active projection yields
		// a case with null ids.
		ConsultingCase consultingCase = new ConsultingCase(
				activeProjection != null && activeProjection.getFinancialPlan() != null
						? activeProjection.getFinancialPlan().getId()
						: null,
				activeProjection != null && activeProjection.getFinancialPlan() != null
						? activeProjection.getFinancialPlan().getName()
						: null,
				activeProjection != null ? activeProjection.getId() : null,
				baselineProjection != null ? baselineProjection.getId() : null,
				proposalProjection != null ? proposalProjection.getId() : null,
				resolveStatus(validationResult, resolvedOutcome));

		return new ConsultingCaseSnapshot(
				consultingCase,
				validationResult,
				dataGaps,
				caseTasks,
				resolvedOutcome,
				comparisonSummary,
				buildAdvisorSnapshot(validationResult, resolvedOutcome, comparisonSummary, dataGaps, caseTasks));
	}

	/**
	 * Runs the simulation with a null second argument, derives report metrics from its result and
	 * recommendations from those metrics, and then combines all three into the outcome.
	 */
	private SimulationOutcome buildOutcome(Projection projection) {
		SimulationResult simulationResult = calculationService.calculate(projection, null);
		SimulationReportMetrics reportMetrics = reportDataService.generateMetrics(projection, simulationResult);
		RecommendationSet recommendationSet = recommendationSetFactory.create(reportMetrics);
		return simulationOutcomeFactory.create(projection, simulationResult, reportMetrics, recommendationSet);
	}

	private Projection resolveBaselineProjection(Projection activeProjection) {
		if (activeProjection == null) {
			return null;
		}
		List<Projection> projections = loadCaseProjections(activeProjection);
		// The first projection marked as baseline wins; if there is none, the active projection
		// serves as its own baseline.
		return projections.stream()
				.filter(Projection::isBaseline)
				.findFirst()
				.orElse(activeProjection);
	}

	private Projection resolveProposalProjection(Projection activeProjection, Projection baselineProjection) {
		if (activeProjection == null) {
			return null;
		}
		// A non-baseline active projection is itself the proposal. A baseline active projection
		// takes the first non-baseline sibling, or falls back to itself, in which case baseline
		// equals proposal and no comparison is made.
		if (!activeProjection.isBaseline()) {
			return activeProjection;
		}
		List<Projection> projections = loadCaseProjections(activeProjection);
		return projections.stream()
				.filter(projection -> !projection.isBaseline())
				.findFirst()
				.orElse(activeProjection);
	}

	private List<Projection> loadCaseProjections(Projection activeProjection) {
		FinancialPlan financialPlan = activeProjection.getFinancialPlan();
		// Without a persisted plan, the active projection is the only candidate.
		if (financialPlan == null || financialPlan.getId() == null) {
			return List.of(activeProjection);
		}

		ProjectionSearch search = new ProjectionSearch();
		search.setFinancialPlanId(financialPlan.getId());
		search.setFetchMembers(true);
		search.setFetchMemberPortfolios(true);
		search.setFetchAssetAllocations(true);
		search.setFetchScenario(true);
		search.setFetchPrimaryCashMember(true);
		search.setFetchPersonas(true);
		search.setFetchFinancialPlan(true);
		search.setFetchRealEstates(true);
		search.setFetchTargetAllocations(true);

		// reversed() applies only to the baseline comparison, so baselines come first, followed by
		// ascending ids with null ids last. findFirst therefore picks the lowest-id match.
		return projectionService.findAllEntities(search).stream()
				.sorted(Comparator
						.comparing(Projection::isBaseline).reversed()
						.thenComparing(AbstractBaseEntity::getId, Comparator.nullsLast(Long::compareTo)))
				.toList();
	}

	/**
	 * DATA_GAPS has precedence, then ACTION_REQUIRED for an unsuccessful outcome or critical
	 * recommendations. A valid case without any outcome is READY_FOR_REVIEW, and so is a null
	 * validation result.
	 */
	private ConsultingCaseStatus resolveStatus(ValidationResult validationResult, SimulationOutcome activeOutcome) {
		if (validationResult != null && !validationResult.isValid()) {
			return ConsultingCaseStatus.DATA_GAPS;
		}
		if (activeOutcome != null && (!isSuccessful(activeOutcome) || criticalRecommendationCount(activeOutcome) > 0)) {
			return ConsultingCaseStatus.ACTION_REQUIRED;
		}
		return ConsultingCaseStatus.READY_FOR_REVIEW;
	}

	private AdvisorSnapshot buildAdvisorSnapshot(
			ValidationResult validationResult,
			SimulationOutcome activeOutcome,
			ComparisonSummary comparisonSummary,
			List<DataGap> dataGaps,
			List<CaseTask> caseTasks) {
		List<String> topRisks = new ArrayList<>();
		// Blocking gaps are listed first, at most three, so after deduplication and the final cap
		// of three they can crowd out the risk flags. Three blocking gaps plus inflation exposure
		// drop the inflation line.
		if (validationResult != null && !validationResult.isValid()) {
			dataGaps.stream()
					.filter(DataGap::blocking)
					.limit(3)
					.forEach(dataGap -> topRisks.add("Datenlücke: " + dataGap.messageKey()));
		}
		if (hasInflationExposure(activeOutcome)) {
			topRisks.add("Inflationsrisiko reduziert die reale Kaufkraft.");
		}
		if (isLiquidityTight(activeOutcome)) {
			topRisks.add("Liquiditätspuffer im Ruhestand ist knapp.");
		}
		if (isCapitalDepleted(activeOutcome)) {
			topRisks.add("Kapital reicht im aktuellen Plan nicht bis zum Lebensende.");
		}

		// Takes the first three recommendations, each rendered as "title: recommendation".
		List<String> topRecommendations = activeOutcome == null
				? List.of()
				: recommendations(activeOutcome).recommendations().stream()
				.limit(3)
				.map(recommendation -> recommendation.title() + ": " + recommendation.recommendation())
				.toList();

		// Next steps follow the already sorted task order, skipping blank or repeated actions. If
		// nothing remains, a generic review step key is used.
		List<String> nextSteps = caseTasks.stream()
				.map(CaseTask::suggestedAction)
				.filter(action -> action != null && !action.isBlank())
				.distinct()
				.limit(3)
				.toList();
		if (nextSteps.isEmpty()) {
			nextSteps = List.of("#consulting.cockpit.view.advisor.next-step.review");
		}

		String executiveSummary;
		// An invalid result takes precedence over success; a null outcome counts as unsuccessful.
		if (validationResult != null && !validationResult.isValid()) {
			executiveSummary = "#consulting.cockpit.view.advisor.summary.incomplete";
		} else if (isSuccessful(activeOutcome)) {
			executiveSummary = "#consulting.cockpit.view.advisor.summary.successful";
		} else {
			executiveSummary = "#consulting.cockpit.view.advisor.summary.unsuccessful";
		}

		return new AdvisorSnapshot(
				executiveSummary,
				topRisks.stream().distinct().limit(3).toList(),
				topRecommendations,
				comparisonSummary != null ? comparisonSummary.headline() : "Kein Vergleichsfall vorhanden.",
				nextSteps);
	}

	private boolean isSuccessful(SimulationOutcome activeOutcome) {
		return activeOutcome != null && activeOutcome.outcomeSummary() != null && activeOutcome.outcomeSummary().successful();
	}

	/**
	 * Prefers the count from the risk summary and uses the recommendation set only when there is
	 * no risk summary.
	 */
	private long criticalRecommendationCount(SimulationOutcome activeOutcome) {
		return activeOutcome == null || activeOutcome.riskSummary() == null
				? recommendations(activeOutcome).criticalCount()
				: activeOutcome.riskSummary().criticalRecommendationCount();
	}

	private boolean hasInflationExposure(SimulationOutcome activeOutcome) {
		return activeOutcome != null && activeOutcome.riskSummary() != null && activeOutcome.riskSummary().inflationExposure();
	}

	private boolean isLiquidityTight(SimulationOutcome activeOutcome) {
		return activeOutcome != null && activeOutcome.liquiditySummary() != null && activeOutcome.liquiditySummary().liquidityTight();
	}

	private boolean isCapitalDepleted(SimulationOutcome activeOutcome) {
		return activeOutcome != null && activeOutcome.liquiditySummary() != null && activeOutcome.liquiditySummary().capitalDepleted();
	}

	private RecommendationSet recommendations(SimulationOutcome activeOutcome) {
		return activeOutcome == null || activeOutcome.recommendations() == null
				? RecommendationSet.of(List.of())
				: activeOutcome.recommendations();
	}
}
