/*
 * Holds the terms and privacy versions that registration accepts, bound by Spring Boot from
 * properties under horizon.legal, and falls back to the constants in LegalDocumentVersions when no
 * such property is set.
 */
package ch.horizon.user.service;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "horizon.legal")
public class LegalDocumentProperties {

    /**
     * RegistrationService compares each request's accepted versions against this value with exact
     * string equality.
     */
    private String activeTermsVersion = LegalDocumentVersions.FINFLOW_TERMS;
    private String activePrivacyVersion = LegalDocumentVersions.FINFLOW_PRIVACY;

    public String getActiveTermsVersion() {
        return activeTermsVersion;
    }

    public void setActiveTermsVersion(String activeTermsVersion) {
        this.activeTermsVersion = activeTermsVersion;
    }

    public String getActivePrivacyVersion() {
        return activePrivacyVersion;
    }

    public void setActivePrivacyVersion(String activePrivacyVersion) {
        this.activePrivacyVersion = activePrivacyVersion;
    }
}
