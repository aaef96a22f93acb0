package ch.horizon.security.domain;

import ch.horizon.user.model.Role;
import ch.horizon.user.model.User;
import ch.horizon.user.model.UserStatus;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * Spring Security view of the authenticated {@code User}.
 *
 * <p>Privilege-relevant fields (roles, encoded password, email,
 * 2FA state, tenantId, userId) are snapshotted when this object is built,
 * so that {@link #matchesCurrentSecurityState(User)} can detect any later
 * change to them.
 */
public class BackendUser implements UserDetails {

    private final User user;
    private final boolean authenticatedTwoFactorEnabled;
    private final String authenticatedTwoFactorSecret;
    private final LocalDateTime authenticatedTwoFactorConfirmedAt;
    private final Long authenticatedUserId;
    private final Long authenticatedTenantId;
    private final String authenticatedPassword;
    private final String authenticatedEmail;
    private final Set<Role> authenticatedRoles;

    /**
     * Snapshot taken once, at construction. Null roles become an empty set, and a missing tenant
     * leaves the tenant id null.
     */
    public BackendUser(User user) {
        this.user = user;
        this.authenticatedTwoFactorEnabled = user.isTwoFactorEnabled();
        this.authenticatedTwoFactorSecret = user.getTwoFactorSecretEncrypted();
        this.authenticatedTwoFactorConfirmedAt = confirmedAt(user);
        this.authenticatedUserId = user.getId();
        this.authenticatedTenantId = user.getTenant() == null ? null : user.getTenant().getId();
        this.authenticatedPassword = user.getPassword();
        this.authenticatedEmail = user.getEmail();
        // Copying detaches the snapshot from later edits to the user's role collection. A null
        // element makes Set.copyOf throw.
        this.authenticatedRoles = user.getRoles() == null ? Set.of() : Set.copyOf(user.getRoles());
    }

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        // A role named ADMIN becomes the authority "ROLE_ADMIN", which is what hasRole("ADMIN")
        // checks against.
        return authenticatedRoles.stream().map(r -> new SimpleGrantedAuthority("ROLE_" + r.name())).collect(Collectors.toList());
    }

    @Override
    public String getPassword() {
        return authenticatedPassword;
    }

    @Override
    public String getUsername() {
        return authenticatedEmail;
    }

    @Override
    public boolean isAccountNonExpired() {
        return true;
    }

    @Override
    public boolean isAccountNonLocked() {
        // Status is read live from the model, not from the snapshot.
        return user.getStatus() != UserStatus.LOCKED;
    }

    @Override
    public boolean isCredentialsNonExpired() {
        return true;
    }

    /**
     * Like the lock check, this reads the live status, and any status other than ACTIVE disables
     * the account.
     */
    @Override
    public boolean isEnabled() {
        return user.getStatus() == UserStatus.ACTIVE;
    }

    /**
     * Returns {@code true} iff the given user is active and its current
     * privileges still match the snapshot taken when this
     * {@code BackendUser} was built.
     */
    public boolean matchesCurrentSecurityState(User current) {
        // Fails closed. A null user, a null snapshot id, a non-active status or a missing tenant
        // all give false, as does any changed field.
        return current != null
                && current.getStatus() == UserStatus.ACTIVE
                && authenticatedUserId != null
                && Objects.equals(authenticatedUserId, current.getId())
                && Objects.equals(authenticatedPassword, current.getPassword())
                && Objects.equals(authenticatedEmail, current.getEmail())
                && authenticatedTwoFactorEnabled == current.isTwoFactorEnabled()
                && Objects.equals(authenticatedTwoFactorSecret, current.getTwoFactorSecretEncrypted())
                && Objects.equals(authenticatedTwoFactorConfirmedAt, confirmedAt(current))
                && Objects.equals(authenticatedRoles, current.getRoles())
                && current.getTenant() != null
                && Objects.equals(authenticatedTenantId, current.getTenant().getId());
    }

    // 2FA confirmation time, truncated to microseconds for comparison
    private static LocalDateTime confirmedAt(User user) {
        final var confirmedAt = user.getTwoFactorConfirmedAt();

        // Both the snapshot and the live value pass through here, so sub-microsecond differences
        // never count as a change. For example, 12:00:00.1234567 and 12:00:00.1234569 compare
        // equal.
        return confirmedAt == null
                ? null
                : confirmedAt.truncatedTo(ChronoUnit.MICROS);
    }

    /**
     * Returns the live model, not the snapshot, so its fields may differ from what getPassword and
     * getUsername report.
     */
    public User getModel() {
        return user;
    }

}
