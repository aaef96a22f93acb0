/*
 * Criteria for budget item searches by ids, budget, category or account; fetchBudget defaults to
 * false, and the other fields may be null.
 */
package ch.horizon.finance.domain.budget;

import ch.horizon.core.data.base.domain.BaseSearch;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class BudgetItemSearch extends BaseSearch {
	private Set<Long> ids;
	private Long budgetId;
	private Long categoryId;
	private Long accountId;
	private Boolean archived;
	private boolean fetchBudget;
}
