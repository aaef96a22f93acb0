/*
 * Adds to the shared cashflow criteria a fetchRelations flag, false by default; the class is also
 * Serializable.
 */
package ch.horizon.finance.domain.cashflow;

import java.io.Serializable;

/**
 * Search criteria for employment income list queries.
 */
public class EmploymentIncomeSearch extends CashflowSearch implements Serializable {

    private boolean fetchRelations = false;

    public boolean isFetchRelations() {
        return fetchRelations;
    }

    public void setFetchRelations(boolean fetchRelations) {
        this.fetchRelations = fetchRelations;
    }

}
