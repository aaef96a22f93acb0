/*
 * Derives budget analysis data from a snapshot's draft entries. The payment calendar comes
 * straight from BudgetPaymentCalculator, while rows groups the non-group entries by account,
 * category or parent entry, split by direction. Each row sums annualized amounts and the summary's
 * precomputed monthly amounts and counts entries without an amount; rows are ordered by direction,
 * then largest annual total, then label.
 */
package ch.horizon.ui.finance.view.budget;

import ch.horizon.finance.dto.budget.BudgetEntry;
import ch.horizon.finance.dto.budget.BudgetOption;
import ch.horizon.finance.dto.budget.BudgetPaymentPlan;
import ch.horizon.finance.dto.budget.BudgetSnapshot;
import ch.horizon.finance.service.budget.BudgetPaymentCalculator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BudgetAnalysisPresenter {

    private BudgetAnalysisPresenter() {
    }

    public static BudgetPaymentPlan calendar(BudgetSnapshot snapshot) {
        return BudgetPaymentCalculator.calculate(snapshot.draft().entries());
    }

    public static List<BudgetAnalysisRow> rows(BudgetSnapshot snapshot, String dimension, String noCategory, String noAccount) {
        Map<String, List<BudgetEntry>> groups = new LinkedHashMap<>();
        Map<String, String> labels = new LinkedHashMap<>();
        Map<String, BudgetEntry> byKey = new LinkedHashMap<>();
        // Indexes every entry by key first so a child's parent can be found regardless of entry
        // order; a duplicate key keeps the later entry.
        snapshot.draft().entries().forEach(value -> byKey.put(value.key(), value));
        for (BudgetEntry entry : snapshot.draft().entries()) {
            // Group entries are never counted themselves; they only serve as roots reached through
            // byKey.
            if (entry.group()) {
                continue;
            }
            String id;
            String label;
            // Any dimension other than "accounts" or "categories" groups by parent entry.
            if (dimension.equals("accounts")) {
                // String.valueOf of a null id gives "null", so all entries without an account
                // share one group labelled noAccount.
                id = String.valueOf(entry.accountId());
                label = entry.accountId() == null ? noAccount : ((BudgetOption) snapshot.accounts().get(entry.accountId())).label();
            } else if (dimension.equals("categories")) {
                id = String.valueOf(entry.categoryId());
                label = entry.categoryId() == null
                        ? noCategory
                        : ((BudgetOption) snapshot.categories().get(entry.categoryId())).label();
            } else {
                // Only one level up is followed: an entry with a parent groups under that parent,
                // otherwise under itself.
                BudgetEntry root = entry.parentKey() == null ? entry : byKey.get(entry.parentKey());
                id = root.key();
                label = root.name();
            }
            // Prefixing the direction splits one account, category or parent into separate rows
            // per direction, so every group has exactly one direction.
            String key = entry.direction().name() + ":" + id;
            labels.put(key, label);
            groups.computeIfAbsent(key, ignored -> new ArrayList<>()).add(entry);
        }

        List<BudgetAnalysisRow> result = new ArrayList<>();
        groups.forEach((groupKey, entries) -> {
            BigDecimal annual = BigDecimal.ZERO;
            BigDecimal monthly = BigDecimal.ZERO;
            int unknown = 0;
            for (BudgetEntry item : entries) {
                // Entries without an amount are counted as unknown and left out of both sums.
                if (item.amount() == null) {
                    unknown++;
                    continue;
                }
                annual = annual.add(item.frequency().annualize(item.amount()));
                // The monthly value comes from the summary's per-entry map rather than being
                // recomputed from frequency.
                monthly = monthly.add((BigDecimal) snapshot.summary().monthlyAmounts().get(item.key()));
            }
            // Taking the first entry's direction is valid because the group key already fixes the
            // direction.
            result.add(new BudgetAnalysisRow(labels.get(groupKey), entries.getFirst().direction(),
                    annual, monthly, unknown, entries));
        });
        // Within each direction the largest annual total comes first, and equal totals are ordered
        // by label.
        return result.stream().sorted(Comparator
                .comparing(BudgetAnalysisRow::direction)
                .thenComparing(BudgetAnalysisRow::annual, Comparator.reverseOrder())
                .thenComparing(BudgetAnalysisRow::label)).toList();
    }
}
