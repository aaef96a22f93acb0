/*
 * Holds optional criteria for looking up users, read back as Optionals so that an unset email or
 * fetch flag reads as empty.
 */
package ch.horizon.user.domain;

import ch.horizon.core.data.base.domain.BaseSearch;

import java.util.Optional;

/**
 * Search criteria for users. The email is matched exactly, ignoring case.
 */
public class UserSearch extends BaseSearch {
  private String email;
  /**
   * A Boolean, so an unset null stays apart from false and becomes an empty Optional.
   */
  private Boolean fetchTenant;

  public Optional<String> getEmail() {
    return Optional.ofNullable(email);
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public Optional<Boolean> getFetchTenant() {
    return Optional.ofNullable(fetchTenant);
  }

  public void setFetchTenant(Boolean fetchTenant) {
    this.fetchTenant = fetchTenant;
  }
}
