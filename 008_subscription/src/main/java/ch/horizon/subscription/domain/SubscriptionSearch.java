/*
 * Criteria for subscription queries by tenant, app, status and a point in time, plus flags
 * choosing which associations to load.
 */
package ch.horizon.subscription.domain;

import ch.horizon.core.common.model.AppIdentifier;
import ch.horizon.core.data.base.domain.BaseSearch;
import ch.horizon.subscription.model.SubscriptionStatus;

import java.time.LocalDateTime;

/**
 * Search criteria for subscription filtering
 */
@lombok.Getter
@lombok.Setter
public class SubscriptionSearch extends BaseSearch {
    private Long tenantId;
    private AppIdentifier appId;
    private SubscriptionStatus status;
    private LocalDateTime validAt;
    /**
     * The fetch flags are primitive booleans, so unlike the other search classes they default to
     * false and can never be null.
     */
    private boolean fetchTenant;
    private boolean fetchPlanPrice;
    private boolean fetchPlan;
    private boolean fetchDiscount;
}
