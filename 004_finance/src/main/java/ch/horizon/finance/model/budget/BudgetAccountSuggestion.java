/*
 * Suggests three account kinds; each builds its translation key as
 * budget.account.suggestion.<NAME> in one shared message bundle.
 */
package ch.horizon.finance.model.budget;

public enum BudgetAccountSuggestion implements BudgetSuggestion {
    EVERYDAY, HOUSEHOLD, CASH;

    @Override
    public String bundleName() {
        return "i18n.messages-budget-account-suggestions";
    }

    @Override
    public String translationKey() {
        return "budget.account.suggestion." + name();
    }
}
