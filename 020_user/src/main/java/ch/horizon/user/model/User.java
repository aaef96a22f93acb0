/*
 * JPA entity for an account: identity, status, BCrypt-style password hash, locale data, roles,
 * currency, the owning tenant and the two-factor state that TwoFactorService reads and writes. The
 * two-factor fields work together: the encrypted secret is checked against codes, and the last
 * accepted step keeps a code from being used twice.
 */
package ch.horizon.user.model;

import ch.horizon.core.data.base.model.BaseEntityAudit;
import ch.horizon.core.model.Currency;
import ch.horizon.tenant.model.Tenant;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * Login account of one tenant. Emails are stored lowercase and are unique.
 */
@Entity
@Table(name = "users")
@Getter
@Setter
public class User extends BaseEntityAudit {

    @Column(nullable = false, unique = true)
    private String email;

    private String name;

    @Enumerated(EnumType.STRING)
    private UserStatus status;

    // Set after an admin changed the password; cleared by the user's own change or a reset.
    private boolean passwordChangeRequired;

    /**
     * TwoFactorServiceTest shows confirmSetup turns this on and also stores the encrypted secret.
     */
    private boolean twoFactorEnabled;

    // The TOTP secret, encrypted by TwoFactorSecretCrypto.
    private String twoFactorSecretEncrypted;

    private LocalDateTime twoFactorConfirmedAt;

    // Last accepted TOTP time step, the replay guard of TwoFactorService.
    private Long twoFactorLastAcceptedStep;

    private String password;

    private String language;

    private String country;

    // One column, e.g. "ADMIN,USER".
    @Convert(converter = RoleSetConverter.class)
    private Set<Role> roles = new HashSet<>();

    // Users created without a choice (the seed) work in Swiss francs.
    @Enumerated(EnumType.STRING)
    private Currency currency = Currency.CHF;

    /**
     * Nullable with no optional = false, so a user can be saved without a tenant, as
     * TwoFactorServiceTest does.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "tenant_id")
    private Tenant tenant;

    /**
     * Checks for null first because the setter can replace the default empty set with null.
     */
    public boolean isDemo() {
        return roles != null && roles.contains(Role.DEMO);
    }

    /**
     * Uses the email as the label since it is the unique, human-readable key of a user.
     */
    @Override
    public String getLabel() {
        return email;
    }
}
