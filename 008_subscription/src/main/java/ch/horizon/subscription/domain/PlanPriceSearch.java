/*
 * Criteria for plan price queries by plan, interval and currency; only the fetch flag is wrapped
 * in Optional, and the other getters may return null.
 */
package ch.horizon.subscription.domain;

import ch.horizon.core.data.base.domain.BaseSearch;
import ch.horizon.core.model.Currency;
import ch.horizon.subscription.model.PriceInterval;

import java.util.Optional;

@lombok.Getter
@lombok.Setter
public class PlanPriceSearch extends BaseSearch {
    private Long planId;
    private PriceInterval interval;
    private Currency currency;
    private Boolean fetchPlan;

    public Optional<Boolean> getFetchPlan() {
        return Optional.ofNullable(fetchPlan);
    }
}
