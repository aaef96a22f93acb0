/*
 * Maps a case task to a cockpit target: either scroll to a workflow step or trigger an action.
 * Data-completion tasks are matched by source code to a data gap in the case snapshot and sent to
 * that gap's step. Plan-review tasks go to the advisor step. Client-discussion tasks open a
 * comparison when distinct baseline and proposal projections exist, and otherwise create a
 * proposal.
 */
package ch.horizon.ui.finance.view.consulting.workflow;

import ch.horizon.finance.dto.consulting.CaseTask;
import ch.horizon.finance.dto.consulting.DataGap;
import ch.horizon.ui.finance.service.consulting.ConsultingCockpitCase;

import java.util.List;

/**
 * Übersetzt generische Cockpit-Aufgaben in konkrete Arbeitsschritte.
 */
public final class ConsultingTaskTargetResolver {

    private ConsultingTaskTargetResolver() {
    }

    public static Target resolve(CaseTask task, ConsultingCockpitCase consultingCase) {
        // Without a task the user is sent to the task list.
        if (task == null) {
            return Target.scroll(ConsultingWorkflowStep.TASKS);
        }
        // A task with no category is handled as data completion.
        return switch (task.category() != null ? task.category() : CaseTask.Category.DATA_COMPLETION) {
            case DATA_COMPLETION -> Target.scroll(resolveDataGapStep(task, consultingCase));
            case PLAN_REVIEW -> Target.scroll(ConsultingWorkflowStep.ADVISOR);
            case CLIENT_DISCUSSION -> hasComparisonPair(consultingCase)
                    ? Target.action(Action.OPEN_COMPARISON)
                    : Target.action(Action.CREATE_PROPOSAL);
        };
    }

    private static ConsultingWorkflowStep resolveDataGapStep(CaseTask task, ConsultingCockpitCase consultingCase) {
        DataGap matchingGap = findSourceGap(task, consultingCase);
        // With no matching gap (no source code, no snapshot or no gaps), the target falls back to
        // the data check step.
        return matchingGap != null
                ? ConsultingDataGapTargetResolver.resolve(matchingGap)
                : ConsultingWorkflowStep.DATA_CHECK;
    }

    private static DataGap findSourceGap(CaseTask task, ConsultingCockpitCase consultingCase) {
        if (task == null || task.sourceCode() == null
                || consultingCase == null || consultingCase.snapshot() == null) {
            return null;
        }
        List<DataGap> gaps = consultingCase.snapshot().dataGaps();
        if (gaps == null || gaps.isEmpty()) {
            return null;
        }
        // Returns the first gap, in list order, whose code equals the task's source code, skipping
        // null entries. Example: source code "X" with gaps null, "Y", "X" matches the third entry.
        return gaps.stream()
                .filter(gap -> gap != null && task.sourceCode().equals(gap.code()))
                .findFirst()
                .orElse(null);
    }

    private static boolean hasComparisonPair(ConsultingCockpitCase consultingCase) {
        // The same pair test as in the guidance resolver, plus a null check on the case.
        return consultingCase != null
                && consultingCase.baselineProjectionId() != null
                && consultingCase.proposalProjectionId() != null
                && !consultingCase.baselineProjectionId().equals(consultingCase.proposalProjectionId());
    }

    public enum Action {
        SCROLL,
        OPEN_COMPARISON,
        CREATE_PROPOSAL
    }

    /**
     * Scroll targets carry SCROLL and a step, while action targets carry a null step, so callers
     * should check the action before using the step.
     */
    public record Target(Action action, ConsultingWorkflowStep step) {

        public static Target scroll(ConsultingWorkflowStep step) {
            return new Target(Action.SCROLL, step);
        }

        public static Target action(Action action) {
            return new Target(action, null);
        }
    }
}
