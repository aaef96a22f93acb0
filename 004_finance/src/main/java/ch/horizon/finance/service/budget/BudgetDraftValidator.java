/*
 * Checks a budget draft in three passes and stops at the first failure, throwing
 * IllegalArgumentException with a budget.validation key. The first pass checks the draft's own
 * fields, the second each entry on its own, including key uniqueness, and the third each parent
 * link against the complete key set. The accepted entries are then turned into top-level planning
 * positions with their children nested one level down, and handed to BudgetPlanningValidator for
 * the summary.
 */
package ch.horizon.finance.service.budget;

import ch.horizon.finance.dto.budget.BudgetDraft;
import ch.horizon.finance.dto.budget.BudgetEntry;
import ch.horizon.finance.dto.budget.BudgetPlanningPosition;
import ch.horizon.finance.dto.budget.BudgetPlanningSummary;
import ch.horizon.finance.model.budget.BudgetFrequency;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Validates a budget draft and its entry hierarchy, then summarizes the resulting planning positions.
 */
public final class BudgetDraftValidator {

    /**
     * Upper bounds on the number of entries and of persona ids in one draft.
     */
    public static final int MAX_ITEMS = 300;
    public static final int MAX_PERSONAS = 50;

    private BudgetDraftValidator() {}

    public static BudgetPlanningSummary validate(BudgetDraft draft) {
        // Name must be 1–120 characters and not blank, year 1900–2200 inclusive, at most 300
        // entries and 50 persona ids, and every persona id positive.
        if (draft == null || draft.name() == null || draft.name().isBlank() || draft.name().length() > 120
                || draft.referenceYear() < 1900 || draft.referenceYear() > 2200 || draft.currency() == null
                || draft.entries().size() > MAX_ITEMS || draft.personaIds().size() > MAX_PERSONAS
                || draft.personaIds().stream().anyMatch(id -> id <= 0)) {
            throw new IllegalArgumentException("budget.validation.draft");
        }
        Set<String> keys = new HashSet<>();
        for (BudgetEntry entry : draft.entries()) {
            // Each entry needs a direction, and a frequency unless it is a group. Its key must be
            // 1–36 characters, not blank and unique in the draft, and its note at most 1000
            // characters.
            if (entry == null || entry.direction() == null
                    || (!entry.group() && entry.frequency() == null)
                    || entry.key() == null || entry.key().isBlank() || entry.key().length() > 36
                    || !keys.add(entry.key())
                    || entry.note() != null && entry.note().length() > 1000) {
                throw new IllegalArgumentException("budget.validation.entry");
            }
            if (entry.group() && (entry.accountId() != null || entry.categoryId() != null)) {
                throw new IllegalArgumentException("budget.validation.group");
            }
            // Only non-group entries with a frequency other than monthly have their payment month
            // checked against 1–12.
            if (!entry.group() && entry.frequency() != BudgetFrequency.MONTHLY && entry.paymentMonth() != null
                    && (entry.paymentMonth() < 1 || entry.paymentMonth() > 12)) {
                throw new IllegalArgumentException("budget.validation.paymentMonth");
            }
        }
        // Runs after every key has been seen, so a child may come before its parent in the list.
        // The parent must be a top-level group, which keeps the hierarchy to two levels.
        for (BudgetEntry entry : draft.entries()) {
            if (entry.parentKey() != null && draft.entries().stream()
                    .noneMatch(parent -> parent.key().equals(entry.parentKey()) && parent.parentKey() == null && parent.group())) {
                throw new IllegalArgumentException("budget.validation.group");
            }
        }
        // Children are nested under their top-level entry with empty child lists; each top-level
        // entry scans the whole list, which the 300-entry cap keeps small.
        List<BudgetPlanningPosition> positions = draft.entries().stream().filter(entry -> entry.parentKey() == null)
                .map(entry -> position(entry, draft.entries().stream()
                        .filter(child -> entry.key().equals(child.parentKey()))
                        .map(child -> position(child, List.of())).toList()))
                .toList();
        return BudgetPlanningValidator.summarize(positions);
    }

    private static BudgetPlanningPosition position(BudgetEntry entry, List<BudgetPlanningPosition> children) {
        return new BudgetPlanningPosition(entry.key(), entry.name(), entry.direction(), entry.amount(),
                entry.frequency(), entry.group(), children);
    }
}
