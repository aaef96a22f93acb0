/*
 * Builds the advisor's task list for a consulting case from the data gaps, the validation result,
 * the active simulation outcome and the variant comparison. Each data gap becomes a
 * data-completion task. Plan-review tasks are added when a valid plan is not successful or when
 * critical recommendations exist, and a client-discussion task is added when the proposal improves
 * the outcome. The list comes back sorted with HIGH priority first, then by title, and cannot be
 * modified. A null outcome, validation result or comparison only suppresses or triggers individual
 * tasks, but the dataGaps list must not be null.
 */
package ch.horizon.finance.service.consulting;

import ch.horizon.finance.dto.consulting.CaseTask;
import ch.horizon.finance.dto.consulting.ComparisonSummary;
import ch.horizon.finance.dto.consulting.DataGap;
import ch.horizon.finance.dto.consulting.RecommendationSet;
import ch.horizon.finance.dto.consulting.SimulationOutcome;
import ch.horizon.finance.dto.consulting.ValidationResult;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
class CaseTaskFactory {

	List<CaseTask> create(
			ValidationResult validationResult,
			SimulationOutcome activeOutcome,
			ComparisonSummary comparisonSummary,
			List<DataGap> dataGaps) {
		List<CaseTask> tasks = new ArrayList<>();

		// Blocking gaps become HIGH-priority blocking tasks, and other gaps become MEDIUM
		// non-blocking ones. For example, a blocking gap with code "x" gives the id "task.x" and
		// the title "Pflichtdaten ergänzen".
		for (DataGap dataGap : dataGaps) {
			tasks.add(new CaseTask(
					"task." + dataGap.code(),
					CaseTask.Category.DATA_COMPLETION,
					dataGap.blocking() ? CaseTask.Priority.HIGH : CaseTask.Priority.MEDIUM,
					dataGap.blocking(),
					dataGap.blocking() ? "Pflichtdaten ergänzen" : "Datenqualität prüfen",
					dataGap.messageKey(),
					dataGap.suggestedFix(),
					dataGap.code()));
		}

		// A null validation result suppresses this task. A null outcome or a missing summary
		// counts as unsuccessful, so a valid plan without any outcome still gets this blocking
		// review task.
		if (validationResult != null && validationResult.isValid() && !isSuccessful(activeOutcome)) {
			tasks.add(new CaseTask(
					"task.plan-review.unsuccessful-plan",
					CaseTask.Category.PLAN_REVIEW,
					CaseTask.Priority.HIGH,
					true,
					"Tragfähigkeit des Plans prüfen",
					"Die aktuelle Planung ist noch nicht tragfähig und benötigt eine fachliche Überarbeitung.",
					"Massnahmenplan priorisieren und Variantenvergleich vorbereiten.",
					"plan-review.unsuccessful-plan"));
		}

		// The count comes from the outcome's recommendation set; a null outcome or null
		// recommendations fall back to an empty set.
		if (criticalRecommendationCount(activeOutcome) > 0) {
			tasks.add(new CaseTask(
					"task.plan-review.critical-recommendations",
					CaseTask.Category.PLAN_REVIEW,
					CaseTask.Priority.HIGH,
					false,
					"Kritische Empfehlungen priorisieren",
					"#consulting.cockpit.view.advisor.task.critical",
					"Kritische Handlungsempfehlungen priorisieren.",
					"plan-review.critical-recommendations"));
		}

		if (comparisonSummary != null && comparisonSummary.proposalImprovesOutcome()) {
			tasks.add(new CaseTask(
					"task.client-discussion.optimization-proposal",
					CaseTask.Category.CLIENT_DISCUSSION,
					CaseTask.Priority.MEDIUM,
					false,
					"Optimierungsvorschlag besprechen",
					comparisonSummary.headline(),
					"#consulting.cockpit.view.advisor.task.review-variant",
					"client-discussion.optimization-proposal"));
		}

		// Stream sorting is stable, so tasks with equal priority and title keep the order in which
		// they were added.
		return tasks.stream()
				.sorted(Comparator
						.comparing(CaseTask::priority, this::comparePriority)
						.thenComparing(CaseTask::title))
				.toList();
	}

	private int comparePriority(CaseTask.Priority left, CaseTask.Priority right) {
		return Integer.compare(priorityRank(left), priorityRank(right));
	}

	/**
	 * A lower rank sorts earlier: HIGH is 0, MEDIUM is 1 and LOW is 2.
	 */
	private int priorityRank(CaseTask.Priority priority) {
		return switch (priority) {
			case HIGH -> 0;
			case MEDIUM -> 1;
			case LOW -> 2;
		};
	}

	private boolean isSuccessful(SimulationOutcome activeOutcome) {
		return activeOutcome != null && activeOutcome.outcomeSummary() != null && activeOutcome.outcomeSummary().successful();
	}

	private long criticalRecommendationCount(SimulationOutcome activeOutcome) {
		RecommendationSet recommendations = activeOutcome == null || activeOutcome.recommendations() == null
				? RecommendationSet.of(List.of())
				: activeOutcome.recommendations();
		return recommendations.criticalCount();
	}
}
