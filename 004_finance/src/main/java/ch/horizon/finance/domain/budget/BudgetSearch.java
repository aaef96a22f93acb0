/*
 * Criteria for budget searches, including a persona id; fetchPersonas defaults to false as a
 * primitive, and the other fields may be null.
 */
package ch.horizon.finance.domain.budget;

import ch.horizon.core.data.base.domain.BaseSearch;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class BudgetSearch extends BaseSearch {
	private Set<Long> ids;
	private Long budgetId;
	private Boolean archived;
	private Boolean sampleData;
	private Long personaId;
	private boolean fetchPersonas;
}
