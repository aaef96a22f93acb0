/*
 * Builds a budget label of the form name · reference year · personas, where persona names are
 * sorted case-insensitively and joined with commas, or the caller's fallback text is used when the
 * map is empty.
 */
package ch.horizon.ui.finance.view.budget;

import ch.horizon.finance.dto.budget.BudgetSummary;

import java.util.Map;
import java.util.stream.Collectors;

/**
 * User-facing budget label formatting.
 */
public final class BudgetLabelSupport {

    private BudgetLabelSupport() {
    }

    public static String summary(BudgetSummary budget, String noPersonaLabel) {
        return budget.name() + " · " + budget.referenceYear() + " · " + personas(budget.personas(), noPersonaLabel);
    }

    public static String personas(Map<Long, String> personas, String noPersonaLabel) {
        return personas.isEmpty()
                ? noPersonaLabel
                : personas.values().stream().sorted(String.CASE_INSENSITIVE_ORDER).collect(Collectors.joining(", "));
    }
}
