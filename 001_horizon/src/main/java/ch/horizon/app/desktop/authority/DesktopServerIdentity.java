/*
 * Turns a user into an authenticated token whose details map holds a snapshot of account, tenant,
 * credentials, roles and two-factor fields, and rebuilds a BackendUser from such a snapshot.
 * capture writes only strings, booleans, a string list and nulls; restore reads exactly those keys
 * back. DesktopGrantIssuer uses restore to check whether the stored snapshot still matches the
 * current user's security state.
 */
package ch.horizon.app.desktop.authority;

import ch.horizon.app.desktop.DesktopGrantException;
import ch.horizon.security.domain.BackendUser;
import ch.horizon.tenant.model.Tenant;
import ch.horizon.user.model.Role;
import ch.horizon.user.model.User;
import ch.horizon.user.model.UserStatus;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;

final class DesktopServerIdentity {

    private DesktopServerIdentity() {}

    static Authentication capture(User user) {
        BackendUser principal = new BackendUser(user);
        HashMap<String, Object> details = new HashMap<>();
        details.put("account", user.getId().toString());
        details.put("tenant", user.getTenant().getId().toString());
        details.put("email", user.getEmail());
        details.put("password", user.getPassword());
        // Roles are stored as a sorted ArrayList of names so restore finds a List and each element
        // parses back with Role.valueOf.
        details.put("roles", new ArrayList<>(user.getRoles().stream().map(Enum::name).sorted().toList()));
        details.put("mfa", user.isTwoFactorEnabled());
        details.put("secret", user.getTwoFactorSecretEncrypted());
        details.put("confirmed", user.getTwoFactorConfirmedAt() == null ? null : user.getTwoFactorConfirmedAt().toString());

        // The principal name is the account id as text; restore later requires it to equal the
        // stored account.
        UsernamePasswordAuthenticationToken authentication = UsernamePasswordAuthenticationToken.authenticated(user.getId().toString(), null, principal.getAuthorities());
        authentication.setDetails(details);
        return authentication;
    }

    /**
     * Any missing key, wrong type or unknown role surfaces as a runtime exception, which the catch
     * turns into DesktopGrantException.
     */
    static BackendUser restore(Authentication authentication) {
        try {
            if (authentication == null || !(authentication.getDetails() instanceof Map<?, ?> values)) throw new DesktopGrantException();
            User user = new User();
            user.setId(Long.valueOf((String) values.get("account")));
            Tenant tenant = new Tenant();
            tenant.setId(Long.valueOf((String) values.get("tenant")));
            user.setTenant(tenant); user.setEmail((String) values.get("email")); user.setPassword((String) values.get("password"));
            // Status is not captured, so the rebuilt user is always marked ACTIVE.
            user.setStatus(UserStatus.ACTIVE);
            if (!(values.get("roles") instanceof List<?> roles)) throw new DesktopGrantException();
            user.setRoles(roles.stream().map(value -> Role.valueOf((String) value)).collect(Collectors.toSet()));
            user.setTwoFactorEnabled(Boolean.TRUE.equals(values.get("mfa"))); user.setTwoFactorSecretEncrypted((String) values.get("secret"));
            // The confirmation time round-trips through LocalDateTime's ISO text, with null kept
            // as null.
            String confirmed = (String) values.get("confirmed"); user.setTwoFactorConfirmedAt(confirmed == null ? null : LocalDateTime.parse(confirmed));
            if (!user.getId().toString().equals(authentication.getName()) || user.getRoles() == null) throw new DesktopGrantException();
            return new BackendUser(user);
        } catch (RuntimeException exception) { throw new DesktopGrantException(); }
    }

}
