/*
 * Manages user accounts on top of the generic entity service: saving and deleting users, password
 * reset through one-time tokens, self-service and admin password changes, and password checks
 * before two-factor setup or removal. Every write path first calls DemoAccess.checkWriteAllowed,
 * and demo users are kept without reset or verification tokens. Operations on the signed-in user
 * go through getCurrentPersistedUser, which reloads the user from the repository so password
 * checks compare against stored values. Follow-up work is signalled through published events, and
 * deleting the last user of a tenant also deletes that tenant.
 */
package ch.horizon.user.service;

import ch.horizon.core.data.base.exception.BusinessValidationException;
import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.core.data.base.service.BaseEntityService;
import ch.horizon.core.data.base.specification.BaseSpecifications;
import ch.horizon.core.data.base.util.CurrentUserProvider;
import ch.horizon.core.logging.StructuredLogEvent;
import ch.horizon.core.logging.StructuredLogField;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.core.service.security.ratelimit.RateLimitPlan;
import ch.horizon.core.service.security.ratelimit.annotation.RateLimited;
import ch.horizon.tenant.service.TenantService;
import ch.horizon.user.domain.PasswordResetTokenSearch;
import ch.horizon.user.domain.UserSearch;
import ch.horizon.user.dto.PasswordUpdateDto;
import ch.horizon.user.encoder.UserPasswordEncoder;
import ch.horizon.user.event.AdminPasswordChangedEvent;
import ch.horizon.user.event.PasswordResetRequestedEvent;
import ch.horizon.user.event.TwoFactorDisabledEvent;
import ch.horizon.user.event.UserDeletedEvent;
import ch.horizon.user.model.PasswordResetToken;
import ch.horizon.user.model.User;
import ch.horizon.user.repository.LegalAcceptanceRepository;
import ch.horizon.user.repository.PasswordResetTokenRepository;
import ch.horizon.user.repository.PrivacyCaseRepository;
import ch.horizon.user.repository.UserRepository;
import ch.horizon.user.repository.UserTwoFactorRecoveryCodeRepository;
import ch.horizon.user.repository.VerificationTokenRepository;
import ch.horizon.user.specification.PasswordResetTokenSpecifications;
import ch.horizon.user.specification.UserSpecifications;

import jakarta.annotation.security.RolesAllowed;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.jspecify.annotations.Nullable;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class UserService extends BaseEntityService<User, UserSearch> {

    private final UserRepository userRepository;
    private final VerificationTokenRepository verificationTokenRepository;
    private final PasswordResetTokenRepository passwordResetTokenRepository;
    private final UserSpecifications userSpecifications;
    private final PasswordResetTokenSpecifications passwordResetTokenSpecifications;
    private final TenantService tenantService;
    private final PasswordPolicyService passwordPolicyService;
    private final TwoFactorService twoFactorService;
    private final UserTwoFactorRecoveryCodeRepository recoveryCodeRepository;
    private final UserPasswordEncoder userPasswordEncoder;
    /**
     * getCurrentPersistedUser reloads this provider's result by id before any password check or
     * update.
     */
    private final CurrentUserProvider<User> currentUserProvider;
    private final ApplicationEventPublisher eventPublisher;
    private final LegalAcceptanceRepository legalAcceptanceRepository;
    private final PrivacyCaseRepository privacyCaseRepository;

    public UserService(UserRepository userRepository, PasswordResetTokenRepository passwordResetTokenRepository, UserSpecifications userSpecifications, PasswordResetTokenSpecifications passwordResetTokenSpecifications, TenantService tenantService, PasswordPolicyService passwordPolicyService, TwoFactorService twoFactorService, UserTwoFactorRecoveryCodeRepository recoveryCodeRepository, UserPasswordEncoder userPasswordEncoder, CurrentUserProvider<User> currentUserProvider, ApplicationEventPublisher eventPublisher, VerificationTokenRepository verificationTokenRepository, LegalAcceptanceRepository legalAcceptanceRepository, PrivacyCaseRepository privacyCaseRepository) {
        this.userRepository = userRepository;
        this.verificationTokenRepository = verificationTokenRepository;
        this.passwordResetTokenRepository = passwordResetTokenRepository;
        this.userSpecifications = userSpecifications;
        this.passwordResetTokenSpecifications = passwordResetTokenSpecifications;
        this.tenantService = tenantService;
        this.passwordPolicyService = passwordPolicyService;
        this.twoFactorService = twoFactorService;
        this.recoveryCodeRepository = recoveryCodeRepository;
        this.userPasswordEncoder = userPasswordEncoder;
        this.currentUserProvider = currentUserProvider;
        this.eventPublisher = eventPublisher;
        this.legalAcceptanceRepository = legalAcceptanceRepository;
        this.privacyCaseRepository = privacyCaseRepository;
    }

    @Override
    @Transactional
    public void saveEntity(User entity) {
        // The demo guard runs before anything is written, so a blocked call leaves the store
        // untouched.
        DemoAccess.checkWriteAllowed();
        super.saveEntity(entity);
        // Tokens of demo users are purged on every save, matching resetPassword and verification
        // lookup, which never accept demo accounts.
        if (entity.isDemo()) {
            passwordResetTokenRepository.deleteAllByUser(entity);
            verificationTokenRepository.deleteAllByUser(entity);
        }
    }

    public Optional<User> getCurrentUser() {
        return currentUserProvider.get();
    }

    @Override
    @Transactional
    public void deleteEntity(User entity) {
        DemoAccess.checkWriteAllowed();
        // An unsaved user has nothing stored to remove, so the call returns without deleting,
        // publishing or checking the tenant.
        if (entity.getId() == null) {
            return;
        }
        // The tenant id is captured before deletion so the orphan check below can still run after
        // the user row is gone.
        Long tenantId = entity.getTenant() != null ? entity.getTenant().getId() : null;
        if (entity.getId() != null) {
            // Recovery codes, tokens and the user's own privacy rows are removed before the user
            // row itself, as their foreign keys point at it.
            recoveryCodeRepository.deleteAllByUserId(entity.getId());
            passwordResetTokenRepository.deleteAllByUser(entity);
            verificationTokenRepository.deleteAllByUser(entity);
            legalAcceptanceRepository.deleteAllByUserId(entity.getId());
            privacyCaseRepository.deleteAllByUserId(entity.getId());
        }
        super.deleteEntity(entity);
        // The event carries only the id, read from the entity after the base deletion.
        eventPublisher.publishEvent(new UserDeletedEvent(entity.getId()));
        if (tenantId != null) {
            // Flushing sends the pending delete to the database so the count excludes this user;
            // without it the row could still be counted and the tenant would survive. Example:
            // tenant 7 with a single user counts 0 here, so tenant 7 is deleted.
            userRepository.flush();
            long remainingUsers = userRepository.countByTenantId(tenantId);
            if (remainingUsers == 0) {
                StructuredLogEvent.operational("ORPHAN_TENANT_DELETE_REQUESTED", "lifecycle")
                        .with(StructuredLogField.REASON, "last_user_deleted")
                        .logInfo(LOG, "Orphan tenant deletion requested");
                tenantService.getEntity(tenantId).ifPresent(tenantService::deleteEntity);
            }
        }
    }

    @Transactional
    @RateLimited(key = "#email", plan = RateLimitPlan.PASSWORD_RESET)
    public void createPasswordResetToken(String email) {
        DemoAccess.checkWriteAllowed();
        UserSearch search = new UserSearch();
        search.setEmail(email);
        // An unknown email or a demo account yields no token and no exception, so the method
        // returns the same way in both cases.
        userRepository.findOneBy(userSpecifications.findByCriteria(search))
                .filter(user -> !user.isDemo())
                .ifPresent(user -> {
                    // Earlier tokens are removed first, leaving only the newest one issued here
                    // redeemable.
                    passwordResetTokenRepository.deleteAllByUser(user);

                    String token = UUID.randomUUID().toString();
                    PasswordResetToken resetToken = new PasswordResetToken();
                    // Only the digest is stored; the raw UUID travels in the event, and
                    // resetPassword digests the presented token the same way to find this row.
                    resetToken.setToken(PasswordResetTokenDigest.of(token));
                    resetToken.setUser(user);
                    // Valid for 24 hours from creation; resetPassword rejects it from that instant
                    // on.
                    resetToken.setExpiryDate(LocalDateTime.now().plusHours(24));
                    passwordResetTokenRepository.save(resetToken);
                    eventPublisher.publishEvent(new PasswordResetRequestedEvent(user, token));
                });
    }

    @Transactional
    public void resetPassword(@Nullable String token, String newPassword) {
        DemoAccess.checkWriteAllowed();
        String tokenDigest = PasswordResetTokenDigest.of(token);
        PasswordResetTokenSearch search = new PasswordResetTokenSearch();
        search.setToken(tokenDigest);
        search.setFetchUser(true);
        // The user is fetched with the token, as it is needed for the demo check and the password
        // update.
        PasswordResetToken resetToken = passwordResetTokenRepository.findOneBy(
                passwordResetTokenSpecifications.findByCriteria(search)
        ).orElseThrow(() -> new IllegalArgumentException("Invalid token"));
        // Expiry must be strictly in the future: a token expiring at 12:00 is already rejected at
        // exactly 12:00.
        if (!resetToken.getExpiryDate().isAfter(LocalDateTime.now())) {
            throw new IllegalArgumentException("Token expired");
        }
        User user = resetToken.getUser();
        if (user.isDemo()) {
            throw new IllegalArgumentException("Token invalid");
        }
        // The policy is checked before any change, so a rejected password leaves the user and the
        // token as they were.
        passwordPolicyService.validate(newPassword);
        user.setPassword(userPasswordEncoder.encode(newPassword));
        // A completed reset clears the forced-change flag that adminChangePassword sets.
        user.setPasswordChangeRequired(false);
        userRepository.save(user);
        // Deleting the token after use makes each reset link single-use.
        passwordResetTokenRepository.delete(resetToken);
    }

    public String encodePassword(String password) {
        return userPasswordEncoder.encode(password);
    }

    @Transactional
    @RateLimited(key = "#currentUserId", plan = RateLimitPlan.ACCOUNT_REAUTHENTICATION)
    public void changePassword(PasswordUpdateDto passwordUpdateDto) {
        DemoAccess.checkWriteAllowed();
        // Reloaded from the repository so the stored hash is compared, not whatever the
        // current-user holder carries.
        User user = getCurrentPersistedUser();
        // Checks run as policy, then current password, then confirmation; a weak new password is
        // reported even when the current one is wrong.
        passwordPolicyService.validate(passwordUpdateDto.getNewPassword());
        if (!userPasswordEncoder.matches(
                passwordUpdateDto.getCurrentPassword(),
                user.getPassword()
        )) {
            throw new BusinessValidationException("#change-password.validation.current-password.wrong");
        }
        if (!passwordUpdateDto.getNewPassword().equals(passwordUpdateDto.getConfirmPassword())) {
            throw new BusinessValidationException("#change-password.validation.confirm-password.mismatch");
        }
        user.setPassword(userPasswordEncoder.encode(passwordUpdateDto.getNewPassword()));
        user.setPasswordChangeRequired(false);
        userRepository.save(user);
        // Outstanding reset links stop working once the password is changed here.
        passwordResetTokenRepository.deleteAllByUser(user);
    }

    @Transactional
    @RateLimited(key = "#currentUserId", plan = RateLimitPlan.ACCOUNT_REAUTHENTICATION)
    public void disableCurrentUserTwoFactor(String currentPassword, String code) {
        DemoAccess.checkWriteAllowed();
        User user = getCurrentPersistedUser();
        // The password is checked even when two-factor is off; in that case the method ends
        // silently after this check.
        if (!passwordMatches(currentPassword, user)) {
            throw new BusinessValidationException("#profile.form.twoFactor.disable.validation.current-password.wrong");
        }
        if (user.isTwoFactorEnabled()) {
            // A code accepted by verifyLoginCode is required as well before the second factor is
            // removed and the event published.
            if (!twoFactorService.verifyLoginCode(user, code)) {
                throw new BusinessValidationException("#two-factor.error.invalid-code");
            }
            twoFactorService.disableTwoFactor(user);
            eventPublisher.publishEvent(new TwoFactorDisabledEvent(user));
        }
    }

    /**
     * Read-only: it only confirms the password and throws on mismatch, changing nothing.
     */
    @Transactional(readOnly = true)
    @RateLimited(key = "#currentUserId", plan = RateLimitPlan.ACCOUNT_REAUTHENTICATION)
    public void verifyCurrentUserPasswordForTwoFactorSetup(String currentPassword) {
        if (!passwordMatches(currentPassword, getCurrentPersistedUser())) {
            throw new BusinessValidationException("#profile.form.twoFactor.setup.validation.current-password.wrong");
        }
    }

    /**
     * Builds a per-user rate-limit key from the signed-in user's id and the action, e.g. id 42 and
     * action "reset" give "42:reset"; it throws if nobody is signed in or the user has no id.
     */
    public String currentUserRateLimitKey(String action) {
        User user = currentUserProvider.get()
                .orElseThrow(() -> new IllegalStateException("Kein angemeldeter Benutzer gefunden"));
        Long userId = user.getId();
        if (userId == null) {
            throw new IllegalStateException("Angemeldeter Benutzer hat keine ID");
        }
        return userId + ":" + action;
    }

    @Transactional
    @RolesAllowed("ADMIN")
    public void adminChangePassword(Long userId, String newPassword) {
        DemoAccess.checkWriteAllowed();
        User user = getEntity(userId)
                .orElseThrow(() -> new BusinessValidationException("#user.error.not-found"));
        passwordPolicyService.validate(newPassword);
        user.setPassword(userPasswordEncoder.encode(newPassword));
        // Unlike the user's own change, an admin-set password forces the user to choose a new one.
        user.setPasswordChangeRequired(true);
        userRepository.save(user);
        // Reset links issued before the admin change are invalidated.
        passwordResetTokenRepository.deleteAllByUser(user);
        eventPublisher.publishEvent(new AdminPasswordChangedEvent(user));
    }

    @Transactional(readOnly = true)
    public List<User> findAllByIds(Collection<Long> ids) {
        return userRepository.findAllById(ids);
    }

    @Transactional(readOnly = true)
    public Optional<User> findByEmail(String email) {
        return userRepository.findByEmail(email);
    }

    @Transactional(readOnly = true)
    public Optional<User> findByIdWithTenant(@Nullable Long userId) {
        // Null, zero and negative ids return empty without running a query.
        if (userId == null || userId <= 0) {
            return Optional.empty();
        }
        UserSearch search = new UserSearch();
        search.setId(userId);
        // The search asks for the tenant to be fetched together with the user.
        search.setFetchTenant(true);
        return findOneBy(search);
    }

    /**
     * Supplies the repository and specifications that the base class uses for its generic
     * operations.
     */
    @Override
    protected BaseRepository<User> getBaseRepository() {
        return userRepository;
    }

    @Override
    protected BaseSpecifications<User, UserSearch> getBaseSpecifications() {
        return userSpecifications;
    }

    private User getCurrentPersistedUser() {
        User currentUser = getCurrentUser()
                .orElseThrow(() -> new IllegalStateException("Kein angemeldeter Benutzer gefunden"));
        // A user without an id has no stored row, so it is returned as is instead of being
        // reloaded.
        if (currentUser.getId() == null) {
            return currentUser;
        }
        return userRepository.findById(currentUser.getId())
                .orElseThrow(() -> new IllegalStateException("User " + currentUser.getId() + " was not found"));
    }

    private boolean passwordMatches(@Nullable String currentPassword, User user) {
        // A null password never matches, so the encoder is never called with null.
        return currentPassword != null && userPasswordEncoder.matches(currentPassword, user.getPassword());
    }
}
