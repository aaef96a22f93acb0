/*
 * Criteria holder for budget account searches; every added field is an object type, so each may
 * stay null.
 */
package ch.horizon.finance.domain.budget;

import ch.horizon.core.data.base.domain.BaseSearch;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class BudgetAccountSearch extends BaseSearch {
	private Set<Long> ids;
	private Long budgetId;
	private Boolean archived;
	private Boolean sampleData;
}
