/*
 * Carries contact search filters on top of the base search token; both extra filters may stay
 * null, and the getters wrap them in Optional so an unset filter reads as empty.
 */
package ch.horizon.partner.domain;

import ch.horizon.core.data.base.domain.BaseSearch;

import java.util.Optional;

/**
 * This class describes a token to search for contacts
 */
public class ContactSearch extends BaseSearch {

    private Long companyId;
    private Boolean fetchCompany;

    public Optional<Long> getCompanyId() { return Optional.ofNullable(companyId); }
    public void setCompanyId(Long companyId) { this.companyId = companyId; }

    public Optional<Boolean> getFetchCompany() { return Optional.ofNullable(fetchCompany); }
    public void setFetchCompany(Boolean fetchCompany) { this.fetchCompany = fetchCompany; }
}
