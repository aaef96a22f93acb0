/*
 * Criteria for plan entitlement queries: a plan id plus two nullable fetch flags whose getters
 * return an empty Optional when a flag was never set.
 */
package ch.horizon.subscription.domain;

import ch.horizon.core.data.base.domain.BaseSearch;

import java.util.Optional;

/**
 * Search criteria for plan entitlement filtering.
 */
@lombok.Getter
@lombok.Setter
public class PlanEntitlementSearch extends BaseSearch {
    private Long planId;
    private Boolean fetchPlan;
    private Boolean fetchFeature;

    /**
     * Because this method exists, Lombok generates no getter of its own for fetchPlan.
     */
    public Optional<Boolean> getFetchPlan() {
        return Optional.ofNullable(fetchPlan);
    }

    public Optional<Boolean> getFetchFeature() {
        return Optional.ofNullable(fetchFeature);
    }
}
