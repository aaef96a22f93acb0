/*
 * Turns message keys and enum constants into localized text and notifications for the consulting
 * views, using lookup functions that the caller supplies. bindings() wraps four lookups (plain
 * key, prefix plus key, plural and group count) into an immutable Bindings object. Each enum label
 * comes from lowercasing the constant name in Locale.ROOT and passing it, with a prefix fixed per
 * enum type, to the prefixed lookup. The key-based notification helpers resolve their key through
 * the plain lookup before calling NotificationUtil, while the *Message variants forward text that
 * is already resolved.
 */
package ch.horizon.ui.finance.view.consulting.shared;

import ch.horizon.core.model.Canton;
import ch.horizon.core.model.Currency;
import ch.horizon.finance.model.cashflow.RecurringStreamType;
import ch.horizon.finance.model.cashflow.StreamCategory;
import ch.horizon.finance.model.market.AssetClass;
import ch.horizon.finance.model.pension.RetirementMode;
import ch.horizon.finance.model.persona.CivilStatus;
import ch.horizon.finance.model.persona.Gender;
import ch.horizon.finance.model.plan.FinancialGoalPriority;
import ch.horizon.finance.model.plan.FinancialGoalType;
import ch.horizon.finance.model.portfolio.Portfolio;
import ch.horizon.finance.model.portfolio.PortfolioType;
import ch.horizon.finance.model.projection.ProjectionType;
import ch.horizon.finance.model.simulation.ScenarioCategory;
import ch.horizon.finance.model.strategy.WithdrawalStrategy;
import ch.horizon.ui.finance.service.consulting.ConsultingCockpitCase;
import ch.horizon.ui.finance.view.consulting.dialogs.ConsultingBaselineDialogSupport;
import ch.horizon.ui.finance.view.consulting.dialogs.ConsultingPortfolioDialogSupport;
import ch.horizon.ui.finance.view.consulting.sections.ConsultingCockpitDataSections;
import ch.horizon.ui.finance.view.consulting.workflow.ConsultingWorkflowStep;
import ch.horizon.ui.util.NotificationUtil;

import java.util.Locale;
import java.util.function.BiFunction;
import java.util.function.Function;

public final class ConsultingViewCallbackSupport {

    private ConsultingViewCallbackSupport() {
    }

    /**
     * Stores the four functions without checking them, so a null function only fails with a
     * NullPointerException when its lookup is first used.
     */
    public static Bindings bindings(Function<String, String> text,
                                    BiFunction<String, String, String> prefixedText,
                                    BiFunction<String, Long, String> pluralText,
                                    ConsultingCockpitDataSections.TriFunction<String, Integer, Long, String> groupCountText) {
        return new Bindings(text, prefixedText, pluralText, groupCountText);
    }

    /**
     * Holds no state beyond the four final lookup functions, so every label and message is
     * computed afresh on each call.
     */
    public static final class Bindings {

        private final Function<String, String> text;
        private final BiFunction<String, String, String> prefixedText;
        private final BiFunction<String, Long, String> pluralText;
        private final ConsultingCockpitDataSections.TriFunction<String, Integer, Long, String> groupCountText;

        private Bindings(Function<String, String> text,
                         BiFunction<String, String, String> prefixedText,
                         BiFunction<String, Long, String> pluralText,
                         ConsultingCockpitDataSections.TriFunction<String, Integer, Long, String> groupCountText) {
            this.text = text;
            this.prefixedText = prefixedText;
            this.pluralText = pluralText;
            this.groupCountText = groupCountText;
        }

        public String text(String key) {
            return text.apply(key);
        }

        public String prefixedText(String prefix, String key) {
            return prefixedText.apply(prefix, key);
        }

        /**
         * Builds the key suffix from the constant name, lowercased with Locale.ROOT so that the
         * default locale cannot change it; for example, a constant SOME_VALUE with prefix
         * "assetclass." becomes prefixedText("assetclass.", "some_value"). A null item throws a
         * NullPointerException.
         */
        public String prefixedEnumLabel(Enum<?> item, String prefix) {
            return prefixedText(prefix, item.name().toLowerCase(Locale.ROOT));
        }

        public String projectionTypeLabel(ProjectionType item) {
            return prefixedEnumLabel(item, "projectiontype.");
        }

        /**
         * Accepts null and returns null in that case, unlike projectionTypeLabel, which would
         * throw on a null type.
         */
        public String projectionTypeText(ProjectionType type) {
            return type == null ? null : projectionTypeLabel(type);
        }

        public String withdrawalStrategyLabel(WithdrawalStrategy item) {
            return prefixedEnumLabel(item, "withdrawalstrategy.");
        }

        public String portfolioTypeLabel(PortfolioType item) {
            return prefixedEnumLabel(item, "portfoliotype.");
        }

        public String portfolioLabel(Portfolio item) {
            // Passes this object's portfolio-type labeler so that the shared portfolio label uses
            // the same translated type names as the rest of the view.
            return ConsultingPortfolioDialogSupport.portfolioLabel(item, this::portfolioTypeLabel);
        }

        public String genderLabel(Gender item) {
            return prefixedEnumLabel(item, "gender.");
        }

        public String civilStatusLabel(CivilStatus item) {
            return prefixedEnumLabel(item, "civilstatus.");
        }

        public String retirementModeLabel(RetirementMode item) {
            return prefixedEnumLabel(item, "retirementmode.");
        }

        /**
         * Combines the raw constant name with its translation; a constant XY yields "XY - "
         * followed by the text for prefix "global.canton." and key "xy".
         */
        public String cantonLabel(Canton item) {
            return item.name() + " - " + prefixedEnumLabel(item, "global.canton.");
        }

        public String recurringStreamTypeLabel(RecurringStreamType item) {
            return prefixedEnumLabel(item, "recurringstreamtype.");
        }

        public String streamCategoryLabel(StreamCategory item) {
            return prefixedEnumLabel(item, "streamcategory.");
        }

        public String financialGoalPriorityLabel(FinancialGoalPriority item) {
            return prefixedEnumLabel(item, "financialgoalpriority.");
        }

        public String financialGoalTypeLabel(FinancialGoalType item) {
            return prefixedEnumLabel(item, "financialgoaltype.");
        }

        public String scenarioCategoryLabel(ScenarioCategory item) {
            return prefixedEnumLabel(item, "scenariocategory.");
        }

        public String assetClassLabel(AssetClass item) {
            return prefixedEnumLabel(item, "assetclass.");
        }

        /**
         * Like the canton label, this uses a prefix under "global." rather than a view-specific
         * one.
         */
        public String currencyLabel(Currency item) {
            return prefixedEnumLabel(item, "global.currency.");
        }

        public String emptyProjectionLabel() {
            return text("grid.no-projection");
        }

        /**
         * Resolves the header and suffix texts here, so ConsultingBaselineDialogSupport receives
         * plain strings and needs no lookup function.
         */
        public String defaultProposalName(ConsultingCockpitCase consultingCase) {
            return ConsultingBaselineDialogSupport.defaultProposalName(
                    consultingCase,
                    text("header"),
                    text("proposal.default-name-suffix"));
        }

        public String pluralText(String key, Long count) {
            return pluralText.apply(key, count);
        }

        public String groupCountText(String key, Integer totalCount, Long blockingCount) {
            return groupCountText.apply(key, totalCount, blockingCount);
        }

        /**
         * Resolves message keys found in the value through the prefixed lookup with an empty
         * prefix, so the key reaches that lookup unchanged.
         */
        public String resolvedMessage(String value) {
            return ConsultingCockpitTextSupport.resolveMessage(value, key -> prefixedText("", key));
        }

        public String workflowStepLabel(ConsultingWorkflowStep step) {
            // Hands over the plain key lookup, so step labels resolve against the same key space
            // as text().
            return ConsultingCockpitTextSupport.workflowStepLabel(step, this::text);
        }

        /**
         * Expects a message key; use showSuccessMessage for text that is already resolved.
         */
        public void showSuccess(String key) {
            NotificationUtil.showSuccess(text(key));
        }

        public void showError(String key) {
            NotificationUtil.showError(text(key));
        }

        public void showSuccessMessage(String message) {
            NotificationUtil.showSuccess(message);
        }

        public void showErrorMessage(String message) {
            NotificationUtil.showError(message);
        }

        /**
         * The three helpers below each map a fixed error case to its message key through
         * showError.
         */
        public void showNoActiveProjectionError() {
            showError("notification.no-active-projection");
        }

        public void showDeleteBlockedError() {
            showError("delete.notification.blocked");
        }

        public void showReportUnavailableError() {
            showError("notification.report-unavailable");
        }
    }
}
