/*
 * Starts a session for one of the demo identities listed in DemoLoginProperties, but only after
 * several checks pass. The request must not already have a regular session, the rate limits for
 * client address and username must allow it, the configured user and tenant must be in the
 * expected state, and the tenant must hold every required feature. The actual sign-in goes to
 * SecurityService.loginDemo, which is passed a check that repeats the principal validation on the
 * resulting authentication. Failures surface as the nested exception types, which the controller
 * turns into error codes.
 */
package ch.horizon.ui.demo;

import ch.horizon.core.common.model.AppIdentifier;
import ch.horizon.core.service.security.ratelimit.RateLimitPlan;
import ch.horizon.core.service.security.ratelimit.RateLimitService;
import ch.horizon.security.domain.BackendUser;
import ch.horizon.shell.security.SecurityService;
import ch.horizon.subscription.service.EntitlementService;
import ch.horizon.tenant.model.Tenant;
import ch.horizon.tenant.model.TenantStatus;
import ch.horizon.ui.base.util.ClientAddressResolver;
import ch.horizon.user.model.Role;
import ch.horizon.user.model.User;
import ch.horizon.user.model.UserStatus;
import ch.horizon.user.service.TwoFactorService;
import ch.horizon.user.service.UserService;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

/**
 * Loads only explicitly configured demo identities and delegates the
 * authentication handshake to the standard security service.
 */
@Service
public class DemoLoginService {

    private final DemoLoginProperties properties;
    private final UserService users;
    private final TwoFactorService twoFactor;
    private final EntitlementService entitlements;
    private final RateLimitService limits;
    private final SecurityService security;

    public DemoLoginService(
            DemoLoginProperties properties,
            UserService users,
            TwoFactorService twoFactor,
            EntitlementService entitlements,
            RateLimitService limits,
            SecurityService security
    ) {
        this.properties = properties;
        this.users = users;
        this.twoFactor = twoFactor;
        this.entitlements = entitlements;
        this.limits = limits;
        this.security = security;
        // Checks the configuration at construction, so a bad account list stops the bean from
        // being created. Keys must start with a lowercase letter, be at most 32 characters from
        // [a-z0-9-], and be unique; user ids must be unique when present. For example "plus"
        // passes, while "Plus" or a second "plus" throws.
        Set<String> keys = new HashSet<>();
        Set<Long> identities = new HashSet<>();
        for (DemoLoginProperties.Account account : properties.getAccounts()) {
            if (account.getKey() == null || !account.getKey().matches("[a-z][a-z0-9-]{0,31}")
                    || !keys.add(account.getKey())
                    || (account.getUserId() != null && !identities.add(account.getUserId()))) {
                throw new IllegalArgumentException("Invalid demo account configuration");
            }
        }
    }

    /**
     * Keeps the configured order and exposes only the key and the preview flag, never credentials
     * or ids.
     */
    public List<Choice> choices() {
        return properties.getAccounts().stream()
                .map(account -> new Choice(account.getKey(), account.isPreview()))
                .toList();
    }

    /**
     * True for any real, non-anonymous login that is either not a restricted demo, or is a
     * restricted demo whose user id matches no configured account.
     */
    public boolean hasRegularSession() {
        Authentication current = identity();
        return current != null && (!restricted(current) || configuredAccount(current) == null);
    }

    public void start(String key, HttpServletRequest request, HttpServletResponse response)
            throws ServletException {
        if (hasRegularSession()) {
            throw new RegularSessionException();
        }

        // Configured keys are never null, so a blank or unknown key, such as the controller's
        // default "", finds no match and ends in DemoUnavailableException.
        DemoLoginProperties.Account account = properties.getAccounts().stream()
                .filter(candidate -> candidate.getKey().equals(key))
                .findFirst()
                .orElseThrow(DemoUnavailableException::new);
        Authentication current = identity();
        // Already signed in as this same demo account: the current principal is revalidated and
        // the method returns with no rate-limit charge and no new login. A session for a different
        // configured demo account falls through and logs in again.
        if (current != null && Objects.equals(configuredAccount(current), account)) {
            validatePrincipal(current, account);
            return;
        }

        // The per-address limit is charged before the account's completeness check, so attempts
        // against an incomplete account still count.
        limits.checkRateLimit("login:ip:" + ClientAddressResolver.resolve(request), RateLimitPlan.LOGIN_IP_ATTEMPT);

        if (account.getUserId() == null || account.getTenantId() == null
                || account.getUsername() == null || account.getUsername().isBlank()
                || account.getPassword() == null || account.getPassword().isBlank()) {
            throw new DemoUnavailableException();
        }
        // Trimmed and lower-cased with the root locale so that the rate-limit key and the login
        // name match regardless of how the property is written.
        String username = account.getUsername().trim().toLowerCase(Locale.ROOT);
        limits.checkRateLimit("login:user:" + username, RateLimitPlan.LOGIN_ATTEMPT);
        User user = users.findByIdWithTenant(account.getUserId())
                .orElseThrow(DemoUnavailableException::new);
        validateAccount(user, account);
        security.loginDemo(request, response, username, account.getPassword(),
                authentication -> validatePrincipal(authentication, account));
    }

    /**
     * Accepts only a restricted-demo authentication with a BackendUser principal, then reloads the
     * user so the principal can be compared with the current stored security state.
     */
    private void validatePrincipal(Authentication authentication, DemoLoginProperties.Account account) {
        if (!(restricted(authentication)
                && authentication.getPrincipal() instanceof BackendUser principal)) {
            throw new DemoUnavailableException();
        }
        User current = users.findByIdWithTenant(account.getUserId())
                .orElseThrow(DemoUnavailableException::new);
        validateAccount(current, account);
        if (!principal.matchesCurrentSecurityState(current)) {
            throw new DemoUnavailableException();
        }
    }

    /**
     * Every condition must hold. Roles must equal exactly {USER, DEMO}, so a user that also has
     * ADMIN is rejected. The tenant must be the configured one, active, and not the "system"
     * identifier. The configured username must match the user's email, ignoring case and
     * surrounding spaces.
     */
    private void validateAccount(User user, DemoLoginProperties.Account account) {
        Tenant tenant = user.getTenant();
        if (!Objects.equals(user.getId(), account.getUserId())
                || user.getStatus() != UserStatus.ACTIVE
                || !Set.of(Role.USER, Role.DEMO).equals(user.getRoles())
                || user.isPasswordChangeRequired()
                || twoFactor.requiresTwoFactorSetup(user)
                || twoFactor.requiresTwoFactorChallenge(user)
                || tenant == null
                || !Objects.equals(tenant.getId(), account.getTenantId())
                || tenant.getStatus() != TenantStatus.ACTIVE
                || "system".equalsIgnoreCase(tenant.getIdentifier())
                || account.getUsername() == null
                || !account.getUsername().trim().equalsIgnoreCase(user.getEmail())) {
            throw new DemoUnavailableException();
        }
        // Entitlement values are compared with "true" ignoring case, so a feature missing from the
        // map gives null and fails the check.
        Map<String, String> rights = entitlements.getAllEntitlements(tenant, AppIdentifier.FINFLOW);
        // A demo account must declare at least one required feature, and all of them must be granted.
        if (account.getRequiredFeatures() == null
                || account.getRequiredFeatures().isEmpty()
                || !account.getRequiredFeatures().stream().allMatch(feature -> "true".equalsIgnoreCase(rights.get(feature)))) {
            throw new DemoUnavailableException();
        }
    }

    /**
     * Matches on the principal's user id and takes the first account that has one; accounts
     * without a userId never match, and non-BackendUser principals yield null.
     */
    private DemoLoginProperties.Account configuredAccount(Authentication authentication) {
        if (authentication.getPrincipal() instanceof BackendUser principal) {
            return properties.getAccounts().stream()
                    .filter(account -> account.getUserId() != null
                            && Objects.equals(account.getUserId(), principal.getModel().getId()))
                    .findFirst()
                    .orElse(null);
        }
        return null;
    }

    private static boolean restricted(Authentication authentication) {
        return SecurityService.isRestrictedDemo(authentication);
    }

    /**
     * Treats a missing, unauthenticated or anonymous authentication alike as no identity, so
     * callers only test for null.
     */
    private static Authentication identity() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        return authentication == null
                || !authentication.isAuthenticated()
                || authentication instanceof AnonymousAuthenticationToken
                ? null
                : authentication;
    }

    /**
     * The view builds one card per choice, and the key is posted back as the variant parameter.
     */
    public record Choice(String key, boolean preview) {
    }

    /**
     * Mapped by the controller to the "regular" error code.
     */
    static class RegularSessionException extends IllegalStateException {
        RegularSessionException() {
            super("Existing regular session");
        }
    }

    /**
     * Falls into the controller's generic handler and becomes the "unavailable" error code.
     */
    static class DemoUnavailableException extends IllegalStateException {
        DemoUnavailableException() {
            super("Demo unavailable");
        }
    }
}
