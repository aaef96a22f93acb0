/*
 * Criteria holder for budget category searches; fetchParent is a primitive that defaults to false,
 * while the Boolean filters and direction may stay null.
 */
package ch.horizon.finance.domain.budget;

import ch.horizon.core.data.base.domain.BaseSearch;
import ch.horizon.finance.model.budget.BudgetDirection;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class BudgetCategorySearch extends BaseSearch {
	private Set<Long> ids;
	private Long budgetId;
	private Long parentId;
	private boolean fetchParent;
	private Boolean archived;
	private BudgetDirection direction;
	private Boolean sampleData;
}
