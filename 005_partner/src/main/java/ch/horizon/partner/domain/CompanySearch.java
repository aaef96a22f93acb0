package ch.horizon.partner.domain;

import ch.horizon.core.data.base.domain.BaseSearch;

/**
 * This class describes a token to search for companies
 */
public class CompanySearch extends BaseSearch {
}
