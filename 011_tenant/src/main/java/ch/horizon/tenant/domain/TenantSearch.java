/*
 * Carries a tenant identifier and a tenant name as search criteria on top of what BaseSearch
 * holds. Setters store values as given, null included, and getters wrap them for the caller.
 */
package ch.horizon.tenant.domain;

import ch.horizon.core.data.base.domain.BaseSearch;

import java.util.Optional;

/**
 * Search criteria for tenants. Unset fields read as empty Optionals and add no condition.
 */
public class TenantSearch extends BaseSearch {
  private String identifier;
  private String name;

  public Optional<String> getIdentifier() {
    return Optional.ofNullable(identifier);
  }

  public void setIdentifier(String identifier) {
    this.identifier = identifier;
  }

  public Optional<String> getName() {
    return Optional.ofNullable(name);
  }

  public void setName(String name) {
    this.name = name;
  }
}
