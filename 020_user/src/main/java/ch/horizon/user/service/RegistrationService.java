/*
 * Handles sign-up, resending of activation tokens and account activation. registerUser checks the
 * request in order: no SYSTEM tenant, accepted legal versions equal to the configured ones, email
 * not yet taken, then password policy. It then creates the tenant, an inactive user with the USER
 * role, the initial subscription and two legal acceptance records, all in one transaction, and
 * publishes UserRegisteredEvent with a fresh verification token. activateUser later consumes that
 * token to switch the user to ACTIVE, and resendVerificationToken issues a new one for accounts
 * that are still inactive.
 */
package ch.horizon.user.service;

import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.core.service.security.ratelimit.RateLimitPlan;
import ch.horizon.core.service.security.ratelimit.annotation.RateLimited;
import ch.horizon.subscription.service.SubscriptionService;
import ch.horizon.tenant.model.Tenant;
import ch.horizon.tenant.model.TenantType;
import ch.horizon.tenant.service.TenantService;
import ch.horizon.user.domain.UserSearch;
import ch.horizon.user.dto.RegistrationRequestDto;
import ch.horizon.user.event.UserRegisteredEvent;
import ch.horizon.user.event.VerificationTokenResentEvent;
import ch.horizon.user.model.LegalDocumentType;
import ch.horizon.user.model.Role;
import ch.horizon.user.model.User;
import ch.horizon.user.model.UserStatus;
import ch.horizon.user.model.VerificationToken;
import ch.horizon.user.repository.UserJpaRepository;
import ch.horizon.user.specification.UserSpecifications;

import java.time.Clock;
import java.time.LocalDateTime;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class RegistrationService {

    private final UserJpaRepository userRepository;
    private final TenantService tenantService;
    private final PasswordEncoder passwordEncoder;
    private final ApplicationEventPublisher eventPublisher;
    private final UserSpecifications userSpecifications;
    private final VerificationTokenService tokenService;
    private final SubscriptionService subscriptionService;
    private final PasswordPolicyService passwordPolicyService;
    private final LegalAcceptanceService legalAcceptanceService;
    /**
     * Holds the only legal versions that registration accepts.
     */
    private final LegalDocumentProperties legalDocumentProperties;
    private final Clock clock;

    /**
     * The rate-limit key is the email exactly as submitted, before the lowercasing below.
     */
    @Transactional
    @RateLimited(
        key = "#request.email",
        plan = RateLimitPlan.REGISTRATION
    )
    public void registerUser(RegistrationRequestDto request) {
        DemoAccess.checkWriteAllowed();
        // Only SYSTEM is refused; every other TenantType may self-register.
        if (request.getType() == TenantType.SYSTEM) {
            throw new IllegalArgumentException("Registration as SYSTEM tenant is not allowed.");
        }

        // Legal versions are checked before any database lookup, so an outdated version fails
        // without querying users.
        validateLegalVersions(request);

        // The lowercase form is used both for the lookup and for storage, so addresses that differ
        // only in case map to one account.
        String normalizedEmail = request.getEmail().toLowerCase();

        UserSearch userSearch = new UserSearch();
        userSearch.setEmail(normalizedEmail);

        // This lookup catches duplicates that already exist; registrations racing each other are
        // caught by the flush below.
        if (userRepository.findOneBy(userSpecifications.findByCriteria(userSearch)).isPresent()) {
            throw new IllegalArgumentException("User with email " + normalizedEmail + " already exists.");
        }

        // The password is checked only after the uniqueness check, so a taken email is reported
        // even when the password is also weak.
        passwordPolicyService.validate(request.getPassword());

        // A company name is passed only for BUSINESS tenants; other types get null even if the
        // request carries one.
        Tenant tenant = tenantService.createTenantForRegistration(
                request.getName(),
                request.getType(),
                TenantType.BUSINESS.equals(request.getType()) ? request.getCompanyName() : null
        );

        User user = new User();
        user.setEmail(normalizedEmail);
        user.setName(request.getName());
        // Only the encoded form of the password is set on the user.
        user.setPassword(passwordEncoder.encode(request.getPassword()));
        user.setCountry(request.getCountry());
        user.setLanguage(request.getLanguage());
        user.setCurrency(request.getCurrency());
        user.setTenant(tenant);
        // New users stay INACTIVE until activateUser consumes their verification token.
        user.setStatus(UserStatus.INACTIVE);
        user.setRoles(Set.of(Role.USER));

        // Concurrent registration guard: save and flush will throw
        // DataIntegrityViolationException if unique constraint on email is violated.
        try {
            userRepository.save(user);
            userRepository.flush();
        } catch (DataIntegrityViolationException e) {
            // Converting to IllegalArgumentException gives the same exception type as the
            // pre-check above and keeps the database error as the cause.
            throw new IllegalArgumentException(
                    "User with email " + normalizedEmail + " already exists (concurrent registration).",
                    e
            );
        }

        // Initiales Abo anlegen
        subscriptionService.createInitialSubscription(
                tenant,
                request.getAppId(),
                request.getPlanId(),
                request.getPriceInterval(),
                request.getCurrency() != null ? request.getCurrency().name() : null
        );

        // AGB und Datenschutzerklärung gemeinsam mit der Registrierung bestätigen.
        legalAcceptanceService.recordRegistrationAcceptance(
                user,
                request.getAppId(),
                LegalDocumentType.TERMS,
                request.getAcceptedTermsVersion(),
                request.getLegalLocale());
        // Terms and privacy are recorded as two separate acceptances, using versions already
        // matched against the active ones.
        legalAcceptanceService.recordRegistrationAcceptance(
                user,
                request.getAppId(),
                LegalDocumentType.PRIVACY,
                request.getAcceptedPrivacyVersion(),
                request.getLegalLocale());

        // The token is created only after the user has been flushed, and it reaches listeners
        // through the event.
        String token = tokenService.createToken(user);
        eventPublisher.publishEvent(new UserRegisteredEvent(user, token));
    }

    private void validateLegalVersions(RegistrationRequestDto request) {
        // equals is called on the configured value, so a null accepted version fails as outdated
        // instead of throwing.
        if (!legalDocumentProperties.getActiveTermsVersion().equals(request.getAcceptedTermsVersion())) {
            throw new IllegalArgumentException("Invalid or outdated terms version.");
        }
        if (!legalDocumentProperties.getActivePrivacyVersion().equals(request.getAcceptedPrivacyVersion())) {
            throw new IllegalArgumentException("Invalid or outdated privacy version.");
        }
    }

    /**
     * Keyed on the raw email parameter, before lowercasing.
     */
    @Transactional
    @RateLimited(
        key = "#email",
        plan = RateLimitPlan.RESEND_ACTIVATION
    )
    public void resendVerificationToken(String email) {
        DemoAccess.checkWriteAllowed();
        String normalizedEmail = email.toLowerCase();
        UserSearch userSearch = new UserSearch();
        userSearch.setEmail(normalizedEmail);

        // Silently ignore if user not found or already active
        userRepository.findOneBy(userSpecifications.findByCriteria(userSearch)).ifPresent(user -> {
            // Demo users and users that are not INACTIVE get no new token, and the caller cannot
            // tell this apart from an unknown email.
            if (!user.isDemo() && user.getStatus() == UserStatus.INACTIVE) {
                String token = tokenService.createToken(user);
                eventPublisher.publishEvent(new VerificationTokenResentEvent(user, token));
            }
        });
    }

    @Transactional
    public void activateUser(String tokenString) {
        DemoAccess.checkWriteAllowed();
        // Null, blank, unknown and unusable tokens all produce the same "Token invalid" message;
        // only expiry gets its own.
        if (tokenString == null || tokenString.isBlank()) {
            throw new IllegalArgumentException("Token invalid");
        }
        VerificationToken token = tokenService.getToken(tokenString)
                .orElseThrow(() -> new IllegalArgumentException("Token invalid"));

        // isAfter is strict, so a token whose expiry equals the current clock time already counts
        // as expired.
        if (!token.getExpiryDate().isAfter(LocalDateTime.now(clock))) {
            throw new IllegalArgumentException("Token expired");
        }

        User user = token.getUser();
        // For an already active user or a demo user the method throws and the token stays stored;
        // only a successful activation deletes it.
        if (!user.isDemo() && user.getStatus() == UserStatus.INACTIVE) {
            user.setStatus(UserStatus.ACTIVE);
            userRepository.save(user);
            // Deleting the token after activation makes it single-use.
            tokenService.deleteToken(token);
        } else {
            throw new IllegalArgumentException("Token invalid");
        }
    }
}
