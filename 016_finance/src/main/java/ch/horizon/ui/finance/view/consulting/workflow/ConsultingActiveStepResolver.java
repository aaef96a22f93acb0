/*
 * Picks the workflow step to show for a consulting case, either by keeping the step the user was
 * on or by deriving one from the case's projection and data gaps.
 */
package ch.horizon.ui.finance.view.consulting.workflow;

import ch.horizon.finance.dto.consulting.DataGap;
import ch.horizon.ui.finance.service.consulting.ConsultingCockpitCase;

import java.util.Objects;

/**
 * Resolves the consulting workflow step that should be active for a consulting case.
 */
public final class ConsultingActiveStepResolver {

  private ConsultingActiveStepResolver() {
  }

  public static ConsultingWorkflowStep normalize(ConsultingWorkflowStep step) {
    if (step == null) {
      return ConsultingWorkflowStep.DATA_CHECK;
    }
    return step;
  }

  /**
   * The checks run in order: no case gives DATA_CHECK, no active projection gives CASE, a missing
   * snapshot or gap list gives BASELINE, and otherwise the step of the first blocking gap is used;
   * with no blocking gap, including an empty list, the result is BASELINE.
   */
  public static ConsultingWorkflowStep defaultStep(ConsultingCockpitCase item) {
    if (item == null) {
      return ConsultingWorkflowStep.DATA_CHECK;
    }
    if (!item.hasActiveProjection()) {
      return ConsultingWorkflowStep.CASE;
    }
    if (item.snapshot() == null || item.snapshot().dataGaps() == null) {
      return ConsultingWorkflowStep.BASELINE;
    }
    return item.snapshot().dataGaps().stream()
        .filter(DataGap::blocking)
        .findFirst()
        .map(ConsultingDataGapTargetResolver::resolve)
        .map(ConsultingActiveStepResolver::normalize)
        .orElse(ConsultingWorkflowStep.BASELINE);
  }

  public static ConsultingWorkflowStep resolveAfterCaseSelection(
      Long previousPlanId,
      ConsultingCockpitCase selectedCase,
      ConsultingWorkflowStep currentStep) {
    if (selectedCase == null) {
      return null;
    }
    // Objects.equals treats two null plan ids as the same plan, so the current step is kept; a
    // different plan, or no current step, recomputes the default.
    if (currentStep != null && Objects.equals(previousPlanId, selectedCase.financialPlanId())) {
      return normalize(currentStep);
    }
    return defaultStep(selectedCase);
  }
}
