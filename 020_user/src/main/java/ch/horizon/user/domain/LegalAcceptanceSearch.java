/*
 * Holds nullable search criteria on top of BaseSearch: user and tenant IDs, an app identifier, a
 * legal document type and version, and two fetch flags. Every field starts as null, and each
 * getter wraps its field in Optional, so an unset criterion reads as Optional.empty() rather than
 * null. Setters accept null, which clears a criterion again.
 */
package ch.horizon.user.domain;

import ch.horizon.core.common.model.AppIdentifier;
import ch.horizon.core.data.base.domain.BaseSearch;
import ch.horizon.user.model.LegalDocumentType;

import java.util.Optional;

public class LegalAcceptanceSearch extends BaseSearch {
  private Long userId;
  private Long tenantId;
  private AppIdentifier appId;
  private LegalDocumentType documentType;
  private String documentVersion;
  /**
   * The fetch flags are boxed Boolean, so each has three states. Never calling setFetchUser leaves
   * getFetchUser() empty, setFetchUser(false) yields Optional.of(false), and setFetchUser(true)
   * yields Optional.of(true).
   */
  private Boolean fetchUser;
  private Boolean fetchTenant;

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

  public Optional<LegalDocumentType> getDocumentType() {
    return Optional.ofNullable(documentType);
  }

  public void setDocumentType(LegalDocumentType documentType) {
    this.documentType = documentType;
  }

  public Optional<String> getDocumentVersion() {
    return Optional.ofNullable(documentVersion);
  }

  public void setDocumentVersion(String documentVersion) {
    this.documentVersion = documentVersion;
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
}
