package ch.horizon.subscription.domain;

import ch.horizon.core.data.base.domain.BaseSearch;

/**
 * Search criteria for discount filtering
 */
public class DiscountSearch extends BaseSearch {
}
