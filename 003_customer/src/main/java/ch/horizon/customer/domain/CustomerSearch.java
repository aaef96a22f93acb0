/*
 * Customer search criteria, inheriting all its fields from BaseSearch.
 */
package ch.horizon.customer.domain;

import ch.horizon.core.data.base.domain.BaseSearch;

public class CustomerSearch extends BaseSearch {}
