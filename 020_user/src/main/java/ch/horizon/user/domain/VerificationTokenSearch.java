/*
 * Holds the criteria for looking up a verification token: an optional token and whether to load
 * the user with it.
 */
package ch.horizon.user.domain;

import ch.horizon.core.data.base.domain.BaseSearch;

import java.util.Optional;

/**
 * Search criteria for verification tokens by their plain token string.
 */
public class VerificationTokenSearch extends BaseSearch {
  private String token;
  /**
   * A primitive, so it is false unless set and, unlike the token, has no unset state.
   */
  private boolean fetchUser;

  public Optional<String> getToken() {
    return Optional.ofNullable(token);
  }

  public void setToken(String token) {
    this.token = token;
  }

  public boolean isFetchUser() {
    return fetchUser;
  }

  public void setFetchUser(boolean fetchUser) {
    this.fetchUser = fetchUser;
  }
}
