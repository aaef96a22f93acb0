/*
 * Connects the quality-check resolver to data loaders and navigation callbacks. resolve loads the
 * active projection's incomes, streams and goals by projection id and hands them to the resolver,
 * and executeAction moves the view to a check's target. Handler stores these callbacks once, so
 * callers pass only a case or a check.
 */
package ch.horizon.ui.finance.view.consulting.actions;

import ch.horizon.finance.model.cashflow.EmploymentIncome;
import ch.horizon.finance.model.cashflow.RecurringStream;
import ch.horizon.finance.model.plan.FinancialGoal;
import ch.horizon.ui.finance.service.consulting.ConsultingCockpitCase;
import ch.horizon.ui.finance.view.consulting.workflow.ConsultingWorkflowStep;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Handles the consulting quality-check actions.
 */
public final class ConsultingQualityCheckSupport {

    private ConsultingQualityCheckSupport() {
    }

    /**
     * Takes projection-id loaders for the three cashflow lists and two navigation callbacks, and
     * stores them in a Handler.
     */
    public static Handler handler(Function<Long, List<EmploymentIncome>> employmentIncomeLoader, Function<Long, List<RecurringStream>> recurringStreamLoader, Function<Long, List<FinancialGoal>> financialGoalLoader, BiConsumer<String, ConsultingWorkflowStep> scrollToTarget, Consumer<ConsultingWorkflowStep> setActiveStep) {
        return new Handler(employmentIncomeLoader, recurringStreamLoader, financialGoalLoader, scrollToTarget, setActiveStep);
    }

    /**
     * The guard runs before the loaders, so they are never called without an active projection id;
     * otherwise each loader is called once per resolve.
     */
    public static List<ConsultingQualityCheck> resolve(ConsultingCockpitCase item, Function<Long, List<EmploymentIncome>> employmentIncomeLoader, Function<Long, List<RecurringStream>> recurringStreamLoader, Function<Long, List<FinancialGoal>> financialGoalLoader) {
        if (item == null || !item.hasActiveProjection()) {
            return List.of();
        }
        Long projectionId = item.activeProjectionId();
        return ConsultingQualityCheckResolver.resolve(
                item,
                employmentIncomeLoader.apply(projectionId),
                recurringStreamLoader.apply(projectionId),
                financialGoalLoader.apply(projectionId)
        );
    }

    /**
     * A null check is ignored. A non-blank selector scrolls to that element within the step;
     * otherwise only the step is activated. Checks from the resolver carry a null selector, so
     * they take the second path.
     */
    public static void executeAction(ConsultingQualityCheck check, BiConsumer<String, ConsultingWorkflowStep> scrollToTarget, Consumer<ConsultingWorkflowStep> setActiveStep) {
        if (check == null) {
            return;
        }
        if (check.targetSelector() != null && !check.targetSelector().isBlank()) {
            scrollToTarget.accept(check.targetSelector(), check.targetStep());
            return;
        }
        setActiveStep.accept(check.targetStep());
    }

    /**
     * Holds the loaders and callbacks in final fields; resolve and executeAction delegate to the
     * static methods with them.
     */
    public static final class Handler {
        private final Function<Long, List<EmploymentIncome>> employmentIncomeLoader;
        private final Function<Long, List<RecurringStream>> recurringStreamLoader;
        private final Function<Long, List<FinancialGoal>> financialGoalLoader;
        private final BiConsumer<String, ConsultingWorkflowStep> scrollToTarget;
        private final Consumer<ConsultingWorkflowStep> setActiveStep;

        private Handler(Function<Long, List<EmploymentIncome>> employmentIncomeLoader, Function<Long, List<RecurringStream>> recurringStreamLoader, Function<Long, List<FinancialGoal>> financialGoalLoader, BiConsumer<String, ConsultingWorkflowStep> scrollToTarget, Consumer<ConsultingWorkflowStep> setActiveStep) {
            this.employmentIncomeLoader = employmentIncomeLoader;
            this.recurringStreamLoader = recurringStreamLoader;
            this.financialGoalLoader = financialGoalLoader;
            this.scrollToTarget = scrollToTarget;
            this.setActiveStep = setActiveStep;
        }

        public List<ConsultingQualityCheck> resolve(ConsultingCockpitCase item) {
            return ConsultingQualityCheckSupport.resolve(item, employmentIncomeLoader, recurringStreamLoader, financialGoalLoader);
        }

        public void executeAction(ConsultingQualityCheck check) {
            ConsultingQualityCheckSupport.executeAction(check, scrollToTarget, setActiveStep);
        }
    }
}
