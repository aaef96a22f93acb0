/*
 * Criteria for plan queries by app, active state and availability; every field is a nullable
 * reference with plain Lombok accessors.
 */
package ch.horizon.subscription.domain;

import ch.horizon.core.common.model.AppIdentifier;
import ch.horizon.core.data.base.domain.BaseSearch;
import ch.horizon.subscription.model.PlanAvailabilityStatus;

@lombok.Getter
@lombok.Setter
public class SubscriptionPlanSearch extends BaseSearch {
    private AppIdentifier appId;
    private Boolean active;
    private PlanAvailabilityStatus availabilityStatus;
}
