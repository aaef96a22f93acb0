/*
 * Holds the criteria for looking up a password reset token: the stored token value and whether to
 * load the user with it.
 */
package ch.horizon.user.domain;

import ch.horizon.core.data.base.domain.BaseSearch;

/**
 * Search criteria for password reset tokens. The token is the stored digest, not the plain token.
 */
public class PasswordResetTokenSearch extends BaseSearch {
  private String token;
  /**
   * A primitive, so it is false unless set.
   */
  private boolean fetchUser;

  public String getToken() {
    return token;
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
