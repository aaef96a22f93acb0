/*
 * Applies single edits to a budget's entry list: insert or replace an entry, remove one, split a
 * line into a group with children, and merge a group back into one line. Each command loads the
 * current snapshot through BudgetService, rejects a version that differs from the caller's, edits
 * a mutable copy of the entries, and saves a new draft with the same name, year, currency and
 * persona ids. Groups and their children are linked only by each child's parentKey, so split and
 * merge rewrite both sides together. The class-level SERIALIZABLE transaction covers the load and
 * the save of each command.
 */
package ch.horizon.finance.service.budget;

import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.dto.budget.BudgetDraft;
import ch.horizon.finance.dto.budget.BudgetEntry;
import ch.horizon.finance.dto.budget.BudgetPlanningLine;
import ch.horizon.finance.dto.budget.BudgetSnapshot;
import ch.horizon.finance.dto.budget.BudgetSplitResult;
import ch.horizon.finance.model.budget.Budget;
import ch.horizon.finance.model.budget.BudgetFrequency;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.springframework.orm.ObjectOptimisticLockingFailureException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Every public command runs in one SERIALIZABLE transaction, so the version check in load and the
 * save that follows are not interleaved with another writer.
 */
@Service
@Transactional(isolation = Isolation.SERIALIZABLE)
public class BudgetCommandService {
    private final BudgetService budgets;

    public BudgetCommandService(BudgetService budgets) {
        this.budgets = budgets;
    }

    /**
     * Inserts or replaces by key: a matching entry is replaced at the same position, so the list
     * order is kept; otherwise the entry is appended.
     */
    public BudgetSnapshot saveEntry(Long id, int version, BudgetEntry entry) {
        DemoAccess.checkWriteAllowed();
        BudgetDraft draft = load(id, version);
        List<BudgetEntry> entries = new ArrayList<>(draft.entries());
        int index = -1;
        for (int position = 0; position < entries.size(); position++)
            if (entries.get(position).key().equals(entry.key())) {
                index = position;
                break;
            }
        if (index < 0)
            entries.add(entry);
        else
            entries.set(index, entry);
        return save(id, version, draft, entries);
    }

    /**
     * Removes the entry and any children pointing at it. If it was a child and no sibling is left,
     * the now-empty group goes too. Example: group G with children A and B; removing A keeps G,
     * and removing B afterwards also removes G.
     */
    public BudgetSnapshot remove(Long id, int version, String key) {
        DemoAccess.checkWriteAllowed();
        BudgetDraft draft = load(id, version);
        BudgetEntry original = require(draft, key);
        List<BudgetEntry> entries = new ArrayList<>(draft.entries());
        // key.equals(...) is used so that entries with a null parentKey simply don't match.
        entries.removeIf(value -> value.key().equals(key) || key.equals(value.parentKey()));
        if (original.parentKey() != null && entries.stream().noneMatch(value -> original.parentKey().equals(value.parentKey())))
            entries.removeIf(value -> original.parentKey().equals(value.key()));
        return save(id, version, draft, entries);
    }

    /**
     * Same as the six-argument form with a remainder line added.
     */
    public BudgetSnapshot split(Long id, int version, String key, List<BudgetEntry> children, String remainderName) {
        DemoAccess.checkWriteAllowed();
        return split(id, version, key, children, remainderName, true);
    }

    public BudgetSnapshot split(Long id, int version, String key, List<BudgetEntry> children, String remainderName,
            boolean includeRemainder) {
        DemoAccess.checkWriteAllowed();
        BudgetDraft draft = load(id, version);
        BudgetEntry original = require(draft, key);
        // Only a top-level, non-group line with an amount can be split.
        if (original.group() || original.parentKey() != null || original.amount() == null)
            throw new IllegalArgumentException("budget.validation.split");
        // Only the preview's annualRemainder is used below, to decide whether a remainder line is
        // needed.
        BudgetSplitResult preview = BudgetSplitCalculator.preview(line(original),
                children.stream().map(this::line).toList());
        List<BudgetEntry> entries = new ArrayList<>(draft.entries());
        entries.removeIf(value -> value.key().equals(key));
        // The original is replaced by a group with the same key, so the children can point at it.
        // Amount, frequency, category and account are cleared, and name, direction, estimate flag
        // and note are kept.
        entries.add(new BudgetEntry(key, null, true, original.name(), original.direction(), null, null,
                original.estimated(), null, null, original.note()));
        for (BudgetEntry child : children) {
            if (child.group())
                throw new IllegalArgumentException("budget.validation.split");
            // Each child is parented to the split key and takes the original's direction, whatever
            // direction it was given.
            entries.add(new BudgetEntry(child.key(), key, false, child.name(), original.direction(), child.amount(),
                    child.frequency(), child.estimated(), child.categoryId(), child.accountId(), child.note(),
                    child.paymentMonth()));
        }
        // A remainder line is added only when the children leave a positive annual amount; a zero
        // or negative remainder adds nothing.
        if (includeRemainder && preview.annualRemainder().signum() > 0) {
            if (remainderName == null || remainderName.isBlank() || remainderName.length() > 255)
                throw new IllegalArgumentException("budget.validation.name");
            // Preserve the line's cadence only when its annual remainder is exactly representable;
            // otherwise keep the annual sum exact rather than silently rounding the calculation.
            BudgetFrequency remainderFrequency = original.frequency();
            BigDecimal remainderAmount;
            try {
                // annualize(ONE) gives the annual factor for one unit at that frequency. If the
                // factor is 12 and the remainder is 120.00, this yields 10.00 at the original
                // frequency; with 100.00, the division is not exact at two decimals, so
                // UNNECESSARY throws and a yearly line of 100.00 is used.
                remainderAmount = preview.annualRemainder().divide(original.frequency().annualize(BigDecimal.ONE),
                        2, RoundingMode.UNNECESSARY);
            } catch (ArithmeticException exception) {
                remainderFrequency = BudgetFrequency.YEARLY;
                remainderAmount = preview.annualRemainder();
            }
            // The random UUID string is 36 characters long, within the validator's key limit. The
            // payment month is kept only when the frequency was not switched to yearly.
            entries.add(new BudgetEntry(UUID.randomUUID().toString(), key, false, remainderName, original.direction(),
                    remainderAmount, remainderFrequency, true, original.categoryId(), original.accountId(), null,
                    remainderFrequency == original.frequency() ? original.paymentMonth() : null));
        }
        return save(id, version, draft, entries);
    }

    /**
     * Reverses a split: the group and its children collapse into one top-level line under the
     * group's key.
     */
    public BudgetSnapshot merge(Long id, int version, String key) {
        DemoAccess.checkWriteAllowed();
        BudgetDraft draft = load(id, version);
        BudgetEntry group = require(draft, key);
        List<BudgetEntry> children = draft.entries().stream().filter(value -> key.equals(value.parentKey())).toList();
        // Requires an actual group with at least one child, and every child must have an amount.
        if (!group.group() || children.isEmpty() || children.stream().anyMatch(value -> value.amount() == null))
            throw new IllegalArgumentException("budget.validation.split");
        // The annual sum of all children is used only when their schedules differ.
        BigDecimal annual = children.stream().map(this::line).map(BudgetPlanningLine::annualAmount)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        // Keep the children's cadence and payment month only when they are homogeneous;
        // otherwise fall back to a yearly line holding the annual sum.
        BudgetEntry first = children.getFirst();
        boolean sameSchedule = children.stream().allMatch(child -> child.frequency() == first.frequency()
                && Objects.equals(child.paymentMonth(), first.paymentMonth()));
        BudgetFrequency mergedFrequency = sameSchedule ? first.frequency() : BudgetFrequency.YEARLY;
        // Example: children of 30.00 and 20.00, both monthly with the same payment month, merge
        // into 50.00 monthly; one monthly and one yearly child merge into a yearly line of their
        // annual sum.
        BigDecimal mergedAmount = sameSchedule ? children.stream().map(BudgetEntry::amount)
                .reduce(BigDecimal.ZERO, BigDecimal::add) : annual;
        List<BudgetEntry> entries = new ArrayList<>(draft.entries());
        entries.removeIf(value -> value.key().equals(key) || key.equals(value.parentKey()));
        // Category and account are dropped; the merged line counts as estimated if any child was.
        entries.add(new BudgetEntry(key, null, false, group.name(), group.direction(), mergedAmount,
                mergedFrequency, children.stream().anyMatch(BudgetEntry::estimated), null, null, group.note(),
                sameSchedule ? first.paymentMonth() : null));
        return save(id, version, draft, entries);
    }

    private BudgetPlanningLine line(BudgetEntry entry) {
        return new BudgetPlanningLine(entry.key(), entry.direction(), entry.amount(), entry.frequency());
    }

    private BudgetEntry require(BudgetDraft draft, String key) {
        // Returns the first entry with the key; a missing key is reported as
        // "budget.validation.entry".
        return draft.entries().stream().filter(value -> value.key().equals(key)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("budget.validation.entry"));
    }

    private BudgetDraft load(Long id, int version) {
        BudgetSnapshot snapshot = budgets.load(id);
        // Optimistic check before any edit: a mismatch throws
        // ObjectOptimisticLockingFailureException, which is a ConcurrencyFailureException.
        if (snapshot.version() != version)
            throw new ObjectOptimisticLockingFailureException(Budget.class, id);
        return snapshot.draft();
    }

    /**
     * Passes the caller's version on with the edited entries; all other draft fields are copied
     * unchanged.
     */
    private BudgetSnapshot save(Long id, int version, BudgetDraft draft, List<BudgetEntry> entries) {
        return budgets.save(id, version, new BudgetDraft(draft.name(), draft.referenceYear(), draft.currency(),
                entries, draft.personaIds()));
    }
}
