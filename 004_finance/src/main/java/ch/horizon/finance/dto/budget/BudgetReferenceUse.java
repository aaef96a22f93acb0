/*
 * Identifies one budget entry together with its budget's name, year and archive flag.
 */
package ch.horizon.finance.dto.budget;

public record BudgetReferenceUse(Long budgetId, String budgetName, int year, boolean archived, String entryKey, String entryName) {
}
