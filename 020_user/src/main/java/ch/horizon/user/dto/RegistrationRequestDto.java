/*
 * Flat form object for self-registration with Lombok getters and setters; RegistrationServiceTest
 * fills every field except companyName and tenant for a personal account.
 */
package ch.horizon.user.dto;

import ch.horizon.core.common.model.AppIdentifier;
import ch.horizon.core.model.Currency;
import ch.horizon.tenant.model.TenantType;

import lombok.Getter;
import lombok.Setter;

/**
 * Self-registration input: the account, the tenant to create, the chosen plan and the accepted
 * legal document versions.
 */
@Getter
@Setter
public class RegistrationRequestDto {
  private String email;
  private String name;
  private String password;
  private String country;
  private String language;
  private Currency currency;
  private TenantType type;
  // Used only for TenantType.BUSINESS.
  private String companyName;
  private String tenant;
  private AppIdentifier appId;
  private Long planId;
  /**
   * Passed as the text of a price interval; the tests send "MONTHLY", the name of
   * PriceInterval.MONTHLY.
   */
  private String priceInterval;
  /**
   * The tests pass the active versions from LegalDocumentProperties here so that the registration
   * goes through.
   */
  private String acceptedTermsVersion;
  private String acceptedPrivacyVersion;
  private String legalLocale;
}
