/*
 * Turns a case task into a button label and a click action. Both methods resolve the task's target
 * through `ConsultingTaskTargetResolver.resolve(task, item)`, so the label and the action executed
 * come from the same target kind. A SCROLL target scrolls to its workflow step. OPEN_COMPARISON
 * navigates with a projection id. CREATE_PROPOSAL checks write access and then creates a proposal
 * for the case. `Handler` binds the four callbacks so the view calls it with only the task and the
 * case.
 */
package ch.horizon.ui.finance.view.consulting.actions;

import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.dto.consulting.CaseTask;
import ch.horizon.ui.finance.service.consulting.ConsultingCockpitCase;
import ch.horizon.ui.finance.view.consulting.workflow.ConsultingTaskTargetResolver;
import ch.horizon.ui.finance.view.consulting.workflow.ConsultingWorkflowStep;

import java.util.function.Consumer;
import java.util.function.Function;

public final class ConsultingTaskActionSupport {

    private ConsultingTaskActionSupport() {
    }

    public static Handler handler(
            Function<String, String> textResolver,
            Consumer<ConsultingWorkflowStep> stepScroller,
            Consumer<Long> comparisonNavigator,
            Consumer<ConsultingCockpitCase> proposalCreator) {
        return new Handler(
                textResolver,
                stepScroller,
                comparisonNavigator,
                proposalCreator);
    }

    public static String actionLabel(
            CaseTask task,
            ConsultingCockpitCase item,
            Function<String, String> textResolver) {
        // The target is resolved again on every call, so a label and a later click agree only if
        // `resolve` gives the same target for the same task and case.
        ConsultingTaskTargetResolver.Target target = ConsultingTaskTargetResolver.resolve(task, item);
        return switch (target.action()) {
            case SCROLL -> textResolver.apply("tasks.action.open");
            case OPEN_COMPARISON -> textResolver.apply("tasks.action.open-comparison");
            case CREATE_PROPOSAL -> textResolver.apply("tasks.action.create-proposal");
        };
    }

    public static void execute(
            CaseTask task,
            ConsultingCockpitCase item,
            Consumer<ConsultingWorkflowStep> stepScroller,
            Consumer<Long> comparisonNavigator,
            Consumer<ConsultingCockpitCase> proposalCreator) {
        // The target is resolved again here and not taken from the label call.
        ConsultingTaskTargetResolver.Target target = ConsultingTaskTargetResolver.resolve(task, item);
        switch (target.action()) {
            case SCROLL -> stepScroller.accept(target.step());
            case OPEN_COMPARISON -> comparisonNavigator.accept(
                    comparisonProjectionId(item));
            case CREATE_PROPOSAL -> {
                // `checkWriteAllowed` runs before `proposalCreator`; if it throws, no proposal is
                // created. The scroll and comparison branches skip this check.
                DemoAccess.checkWriteAllowed();
                proposalCreator.accept(item);
            }
        }
    }

    /**
     * Prefers the baseline projection and falls back to the active one. For example, baseline null
     * and active 42 gives 42, while baseline 7 gives 7 whatever the active id is. If both are
     * null, the result is null.
     */
    public static Long comparisonProjectionId(ConsultingCockpitCase item) {
        return item.baselineProjectionId() != null
                ? item.baselineProjectionId()
                : item.activeProjectionId();
    }

    public static final class Handler {

        private final Function<String, String> textResolver;
        private final Consumer<ConsultingWorkflowStep> stepScroller;
        private final Consumer<Long> comparisonNavigator;
        private final Consumer<ConsultingCockpitCase> proposalCreator;

        private Handler(
                Function<String, String> textResolver,
                Consumer<ConsultingWorkflowStep> stepScroller,
                Consumer<Long> comparisonNavigator,
                Consumer<ConsultingCockpitCase> proposalCreator) {
            this.textResolver = textResolver;
            this.stepScroller = stepScroller;
            this.comparisonNavigator = comparisonNavigator;
            this.proposalCreator = proposalCreator;
        }

        public String actionLabel(CaseTask task, ConsultingCockpitCase item) {
            return ConsultingTaskActionSupport.actionLabel(task, item, textResolver);
        }

        public void execute(CaseTask task, ConsultingCockpitCase item) {
            ConsultingTaskActionSupport.execute(
                    task,
                    item,
                    stepScroller,
                    comparisonNavigator,
                    proposalCreator);
        }

        /**
         * Takes the case first and the task second; it only swaps the arguments and delegates to
         * `execute`.
         */
        public void executeForCase(ConsultingCockpitCase item, CaseTask task) {
            execute(task, item);
        }
    }
}
