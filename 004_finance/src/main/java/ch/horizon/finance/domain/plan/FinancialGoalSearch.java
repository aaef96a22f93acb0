/*
 * Extends the shared cashflow criteria with an optional persona id, an optional goal priority and
 * a fetchRelations flag that defaults to false. Getters wrap the nullable fields in Optional, so
 * null means the filter is unset. The inherited projection, name-prefix and referenced-persona
 * filters apply as well.
 */
package ch.horizon.finance.domain.plan;

import ch.horizon.finance.domain.cashflow.CashflowSearch;
import ch.horizon.finance.model.plan.FinancialGoalPriority;

import java.util.Optional;

/**
 * Search criteria for financial goal queries.
 */
public class FinancialGoalSearch extends CashflowSearch {

    private Long personaId;
    private FinancialGoalPriority priority;
    private boolean fetchRelations = false;

    public Optional<Long> getPersonaId() {
        return Optional.ofNullable(personaId);
    }

    public void setPersonaId(Long personaId) {
        this.personaId = personaId;
    }

    public Optional<FinancialGoalPriority> getPriority() {
        return Optional.ofNullable(priority);
    }

    public void setPriority(FinancialGoalPriority priority) {
        this.priority = priority;
    }

    public boolean isFetchRelations() {
        return fetchRelations;
    }

    public void setFetchRelations(boolean fetchRelations) {
        this.fetchRelations = fetchRelations;
    }

}
