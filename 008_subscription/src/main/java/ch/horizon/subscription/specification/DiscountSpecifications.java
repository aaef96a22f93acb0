package ch.horizon.subscription.specification;

import ch.horizon.core.data.base.specification.BaseSpecifications;
import ch.horizon.subscription.domain.DiscountSearch;
import ch.horizon.subscription.model.Discount;

import org.springframework.stereotype.Component;

/**
 * Specification for discount searches.
 * Uses the base implementation without additional joins or filters.
 */
@Component
public class DiscountSpecifications extends BaseSpecifications<Discount, DiscountSearch> {
}
