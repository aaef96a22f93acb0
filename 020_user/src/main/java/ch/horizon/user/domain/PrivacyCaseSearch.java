/*
 * Holds nullable search criteria on top of BaseSearch: user and tenant IDs, an app identifier, a
 * case type, a status, a due-before timestamp and three fetch flags. All fields start as null, and
 * every getter returns Optional.ofNullable of its field, so callers test presence instead of
 * checking for null. Each setter overwrites one field, and passing null clears that criterion.
 */
package ch.horizon.user.domain;

import ch.horizon.core.common.model.AppIdentifier;
import ch.horizon.core.data.base.domain.BaseSearch;
import ch.horizon.user.model.PrivacyCaseStatus;
import ch.horizon.user.model.PrivacyCaseType;

import java.time.LocalDateTime;
import java.util.Optional;

public class PrivacyCaseSearch extends BaseSearch {
  private Long userId;
  private Long tenantId;
  private AppIdentifier appId;
  private PrivacyCaseType caseType;
  private PrivacyCaseStatus status;
  /**
   * LocalDateTime carries no time zone or offset, so this bound is a bare date and time; for
   * example 2030-01-31T00:00 means the same clock value wherever it is read.
   */
  private LocalDateTime dueBefore;
  /**
   * The three fetch flags are boxed Boolean and therefore tri-state. An untouched flag gives an
   * empty Optional, which differs from Optional.of(false) after setFetchUser(false).
   */
  private Boolean fetchUser;
  private Boolean fetchTenant;
  private Boolean fetchAssignedToUser;

  public Optional<Long> getUserId() {
    return Optional.ofNullable(userId);
  }

  public void setUserId(Long userId) {
    this.userId = userId;
  }

  public Optional<Long> getTenantId() {
    return Optional.ofNullable(tenantId);
  }

  public void setTenantId(Long tenantId) {
    this.tenantId = tenantId;
  }

  public Optional<AppIdentifier> getAppId() {
    return Optional.ofNullable(appId);
  }

  public void setAppId(AppIdentifier appId) {
    this.appId = appId;
  }

  public Optional<PrivacyCaseType> getCaseType() {
    return Optional.ofNullable(caseType);
  }

  public void setCaseType(PrivacyCaseType caseType) {
    this.caseType = caseType;
  }

  public Optional<PrivacyCaseStatus> getStatus() {
    return Optional.ofNullable(status);
  }

  public void setStatus(PrivacyCaseStatus status) {
    this.status = status;
  }

  public Optional<LocalDateTime> getDueBefore() {
    return Optional.ofNullable(dueBefore);
  }

  public void setDueBefore(LocalDateTime dueBefore) {
    this.dueBefore = dueBefore;
  }

  public Optional<Boolean> getFetchUser() {
    return Optional.ofNullable(fetchUser);
  }

  public void setFetchUser(Boolean fetchUser) {
    this.fetchUser = fetchUser;
  }

  public Optional<Boolean> getFetchTenant() {
    return Optional.ofNullable(fetchTenant);
  }

  public void setFetchTenant(Boolean fetchTenant) {
    this.fetchTenant = fetchTenant;
  }

  public Optional<Boolean> getFetchAssignedToUser() {
    return Optional.ofNullable(fetchAssignedToUser);
  }

  public void setFetchAssignedToUser(Boolean fetchAssignedToUser) {
    this.fetchAssignedToUser = fetchAssignedToUser;
  }
}
