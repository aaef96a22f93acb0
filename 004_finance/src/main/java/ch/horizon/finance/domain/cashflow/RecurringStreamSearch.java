/*
 * Extends the shared cashflow criteria with an optional persona id, an optional stream type and a
 * fetchRelations flag that defaults to false. A null field comes back from its getter as
 * Optional.empty(), so a filter never set looks the same as one set back to null.
 */
package ch.horizon.finance.domain.cashflow;

import ch.horizon.finance.model.cashflow.RecurringStreamType;

import java.util.Optional;

/**
 * Search criteria for recurring stream list queries.
 */
public class RecurringStreamSearch extends CashflowSearch {

    private Long personaId;
    private RecurringStreamType type;
    private boolean fetchRelations = false;

    public Optional<Long> getPersonaId() {
        return Optional.ofNullable(personaId);
    }

    public void setPersonaId(Long personaId) {
        this.personaId = personaId;
    }

    public Optional<RecurringStreamType> getType() {
        return Optional.ofNullable(type);
    }

    public void setType(RecurringStreamType type) {
        this.type = type;
    }

    public boolean isFetchRelations() {
        return fetchRelations;
    }

    public void setFetchRelations(boolean fetchRelations) {
        this.fetchRelations = fetchRelations;
    }

}
