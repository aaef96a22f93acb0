package ch.horizon.finance.service.budget;

import ch.horizon.finance.dto.budget.BudgetPlanningLine;
import ch.horizon.finance.dto.budget.BudgetSplitResult;

import java.math.BigDecimal;
import java.util.List;

/**
 * Calculates the uncovered remainder when one planning line is split into child lines.
 */
public final class BudgetSplitCalculator {
	private BudgetSplitCalculator() {

	}

	/**
	 * Returns the non-negative unallocated and over-allocated annual amounts of the split.
	 *
	 * @param original the planning line being split
	 * @param children the requested child allocation
	 * @return the annual amount left unallocated and the annual amount allocated beyond the original
	 */
	public static BudgetSplitResult preview(BudgetPlanningLine original, List<BudgetPlanningLine> children) {
		// An empty split, a missing amount, or a child whose direction differs from the original
		// all fail with the same message key.
		if (children.isEmpty()
				|| original.amount() == null
				|| children.stream().anyMatch(child -> child.amount() == null || child.direction() != original.direction())) {
			throw new IllegalArgumentException("budget.validation.split");
		}
		BudgetCalculator.summarize(children);
		var total = children.stream().map(BudgetPlanningLine::annualAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
		var difference = original.annualAmount().subtract(total);
		// At most one side is non-zero. Example: original 12,000 and children totalling 10,000
		// give (2,000, 0); children totalling 13,000 give (0, 1,000).
		return new BudgetSplitResult(difference.max(BigDecimal.ZERO), difference.negate().max(BigDecimal.ZERO));
	}
}
