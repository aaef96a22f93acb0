/*
 * Adds a lookup for a plan's price at one billing interval and currency, returned as an Optional.
 */
package ch.horizon.subscription.repository;

import ch.horizon.core.model.Currency;
import ch.horizon.subscription.model.PlanPrice;
import ch.horizon.subscription.model.PriceInterval;

import java.util.Optional;

public interface PlanPriceRepository extends PlanPriceJpaRepository {
    Optional<PlanPrice> findByPlanIdAndIntervalAndCurrency(Long id, PriceInterval interval, Currency currency);
}
