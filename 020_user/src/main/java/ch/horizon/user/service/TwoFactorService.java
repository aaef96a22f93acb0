/*
 * Runs the TOTP two-factor lifecycle of a user: starting setup, confirming it, checking login
 * codes, disabling it, and reading the current state. Setup is two-step. startSetup returns a
 * fresh secret and an otpauth URI without saving anything, and the caller must pass that secret
 * back to confirmSetup. Only after a valid code does confirmSetup encrypt the secret, enable 2FA
 * and issue recovery codes. Writes reload the user from the repository and work on that copy, then
 * copy the four two-factor fields back onto the caller's User. Login accepts either a TOTP code,
 * guarded against replay by the last accepted time step, or a one-time recovery code.
 */
package ch.horizon.user.service;

import ch.horizon.core.data.base.exception.BusinessValidationException;
import ch.horizon.core.data.base.exception.DemoWriteDeniedException;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.core.service.security.ratelimit.RateLimitPlan;
import ch.horizon.core.service.security.ratelimit.annotation.RateLimited;
import ch.horizon.user.dto.TwoFactorSetupDto;
import ch.horizon.user.model.Role;
import ch.horizon.user.model.User;
import ch.horizon.user.model.UserTwoFactorRecoveryCode;
import ch.horizon.user.repository.UserRepository;
import ch.horizon.user.repository.UserTwoFactorRecoveryCodeRepository;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.OptionalLong;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.util.UriUtils;

@Service
public class TwoFactorService {

    /**
     * Each regeneration issues exactly this many codes, and any earlier codes are deleted first.
     */
    private static final int RECOVERY_CODE_COUNT = 10;
    /**
     * Contains 32 symbols, without I, O, 0 and 1. Each character carries 5 bits, so a 10-character
     * code has 32^10 = 2^50 possibilities.
     */
    private static final char[] RECOVERY_CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".toCharArray();

    private final UserRepository userRepository;
    private final UserTwoFactorRecoveryCodeRepository recoveryCodeRepository;
    private final TotpService totpService;
    private final TwoFactorSecretCrypto secretCrypto;
    private final TwoFactorRecoveryCodeHashService recoveryCodeHashService;
    private final SecureRandom secureRandom;
    /**
     * Comes from horizon.security.two-factor.require-admin-setup, which defaults to true; it only
     * affects requiresTwoFactorSetup.
     */
    private final boolean requireAdminSetup;

    @Autowired
    public TwoFactorService(
        UserRepository userRepository,
        UserTwoFactorRecoveryCodeRepository recoveryCodeRepository,
        TotpService totpService,
        TwoFactorSecretCrypto secretCrypto,
        TwoFactorRecoveryCodeHashService recoveryCodeHashService,
        @Value("${horizon.security.two-factor.require-admin-setup:true}") boolean requireAdminSetup) {

        this(
            userRepository,
            recoveryCodeRepository,
            totpService,
            secretCrypto,
            recoveryCodeHashService,
            new SecureRandom(),
            requireAdminSetup);
    }

    /**
     * Lets the caller supply the random source and fixes requireAdminSetup to true.
     */
    TwoFactorService(
        UserRepository userRepository,
        UserTwoFactorRecoveryCodeRepository recoveryCodeRepository,
        TotpService totpService,
        TwoFactorSecretCrypto secretCrypto,
        TwoFactorRecoveryCodeHashService recoveryCodeHashService,
        SecureRandom secureRandom) {

        this(
            userRepository,
            recoveryCodeRepository,
            totpService,
            secretCrypto,
            recoveryCodeHashService,
            secureRandom,
            true);
    }

    TwoFactorService(
        UserRepository userRepository,
        UserTwoFactorRecoveryCodeRepository recoveryCodeRepository,
        TotpService totpService,
        TwoFactorSecretCrypto secretCrypto,
        TwoFactorRecoveryCodeHashService recoveryCodeHashService,
        SecureRandom secureRandom,
        boolean requireAdminSetup) {

        this.userRepository = userRepository;
        this.recoveryCodeRepository = recoveryCodeRepository;
        this.totpService = totpService;
        this.secretCrypto = secretCrypto;
        this.recoveryCodeHashService = recoveryCodeHashService;
        this.secureRandom = secureRandom;
        this.requireAdminSetup = requireAdminSetup;
    }

    /**
     * Indicates whether a user must complete 2FA setup.
     */
    public boolean requiresTwoFactorSetup(User user) {
        // Null roles count as no admin role. An admin who already enabled 2FA, or any user while
        // the flag is off, gets false.
        return requireAdminSetup && user.getRoles() != null && user.getRoles().contains(Role.ADMIN)
            && !user.isTwoFactorEnabled();
    }

    /**
     * Indicates whether an authenticated user may start TOTP setup.
     */
    public boolean canStartTwoFactorSetup(User user) {
        return !user.isTwoFactorEnabled();
    }

    /**
     * Indicates whether login must continue with a second-factor challenge.
     */
    public boolean requiresTwoFactorChallenge(User user) {
        return user.isTwoFactorEnabled();
    }

    /**
     * Starts 2FA setup by generating a fresh secret without persisting it.
     */
    @Transactional
    public TwoFactorSetupDto startSetup(User user, @Nullable String issuer) {
        DemoAccess.checkWriteAllowed();
        // The enabled check uses the stored state rather than the caller's copy, which may be
        // stale. A user without an ID is used as given.
        User currentUser = getPersistedUser(user);
        if (currentUser.isTwoFactorEnabled()) {
            throw new IllegalStateException("Two-factor setup cannot be started for an already enabled user " + user.getId());
        }
        // The secret is not persisted. The caller must keep it and supply it as pendingSecret to
        // confirmSetup.
        String secret = totpService.generateSecret();
        return createSetup(currentUser, issuer, secret);
    }

    /**
     * Creates setup material for a caller-provided secret.
     */
    public TwoFactorSetupDto createSetup(User user, @Nullable String issuer, String secret) {
        // This method is not transactional and checks only the passed object's flag.
        if (user.isTwoFactorEnabled()) {
            throw new IllegalStateException("Two-factor setup cannot be created for an already enabled user " + user.getId());
        }
        return new TwoFactorSetupDto(secret, createOtpAuthUri(issuer, user.getEmail(), secret));
    }

    /**
     * Confirms setup with the pending secret and returns freshly generated plain recovery codes.
     */
    @Transactional
    @RateLimited(key = "#user.id + ':setup'", plan = RateLimitPlan.TWO_FACTOR_VERIFY)
    public List<String> confirmSetup(User user, String code, String pendingSecret) {
        DemoAccess.checkWriteAllowed();
        // Reloads through the for-update lookup, the same one verifyLoginCode uses, before any
        // state check. The demo and enabled checks below therefore read the stored values.
        User persistedUser = getPersistedUserForUpdate(user);
        if (persistedUser.isDemo()) {
            throw new DemoWriteDeniedException();
        }
        if (persistedUser.isTwoFactorEnabled()) {
            throw new IllegalStateException("Two-factor setup cannot be confirmed for an already enabled user " + user.getId());
        }
        // Rejects a blank secret before it reaches TOTP verification.
        if (pendingSecret.isBlank()) {
            throw new IllegalStateException("Two-factor setup secret is not available for user " + user.getId());
        }

        // An empty result means the code did not verify. Otherwise it holds the time step the code
        // belongs to.
        OptionalLong acceptedStep = totpService.verifyStep(pendingSecret, code);
        if (acceptedStep.isEmpty()) {
            throw new BusinessValidationException("#two-factor.error.invalid-code");
        }

        persistedUser.setTwoFactorSecretEncrypted(secretCrypto.encrypt(pendingSecret));
        persistedUser.setTwoFactorEnabled(true);
        persistedUser.setTwoFactorConfirmedAt(LocalDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.MICROS));
        // Seeds replay protection. If setup was confirmed with a step-1000 code, verifyLoginCode
        // refuses any later code of step 1000 or earlier.
        persistedUser.setTwoFactorLastAcceptedStep(acceptedStep.getAsLong());
        // Flushes the user changes before the recovery-code rows are deleted and inserted.
        userRepository.saveAndFlush(persistedUser);
        // Copies the new state onto the caller's object so it matches what was stored.
        copyTwoFactorState(persistedUser, user);
        // A call on this, not through the Spring proxy, so the regeneration runs inside this
        // method's transaction. The demo write check runs a second time.
        return regenerateRecoveryCodes(persistedUser);
    }

    /**
     * Deletes all old recovery codes and persists new hashed ones.
     */
    @Transactional
    public List<String> regenerateRecoveryCodes(User user) {
        DemoAccess.checkWriteAllowed();
        // Runs before the new codes are created, so every previously issued code stops working on
        // each call.
        recoveryCodeRepository.deleteAllByUser(user);
        List<String> plainCodes = new ArrayList<>(RECOVERY_CODE_COUNT);
        for (int i = 0; i < RECOVERY_CODE_COUNT; i++) {
            String plainCode = generateRecoveryCode();
            UserTwoFactorRecoveryCode recoveryCode = new UserTwoFactorRecoveryCode();
            recoveryCode.setUser(user);
            // Stores only the hash of the normalised code. So "abcde-23456" later matches a code
            // issued as "ABCDE-23456".
            recoveryCode.setCodeHash(recoveryCodeHashService.hash(normalizeRecoveryCode(plainCode)));
            recoveryCodeRepository.save(recoveryCode);
            plainCodes.add(plainCode);
        }
        // This list is the only place the plain codes exist. They cannot be recovered from
        // storage.
        return plainCodes;
    }

    /**
     * Removes the user's 2FA configuration and all stored recovery codes.
     */
    @Transactional
    public void disableTwoFactor(User user) {
        DemoAccess.checkWriteAllowed();
        User persistedUser = getPersistedUser(user);
        persistedUser.setTwoFactorEnabled(false);
        persistedUser.setTwoFactorSecretEncrypted(null);
        persistedUser.setTwoFactorConfirmedAt(null);
        persistedUser.setTwoFactorLastAcceptedStep(null);
        // Removes used and unused recovery codes alike, together with clearing the secret,
        // confirmation time and last step above.
        recoveryCodeRepository.deleteAllByUser(persistedUser);
        userRepository.save(persistedUser);
        copyTwoFactorState(persistedUser, user);
    }

    @Transactional(readOnly = true)
    public User getCurrentTwoFactorState(User user) {
        // Read-only: it refreshes the caller's two-factor fields and returns the stored entity
        // itself.
        User persistedUser = getPersistedUser(user);
        copyTwoFactorState(persistedUser, user);
        return persistedUser;
    }

    /**
     * Verifies a TOTP code or consumes a matching unused recovery code during login.
     */
    @Transactional
    @RateLimited(key = "#user.id + ':login'", plan = RateLimitPlan.TWO_FACTOR_VERIFY)
    public boolean verifyLoginCode(User user, @Nullable String code) {
        DemoAccess.checkWriteAllowed();
        User persistedUser = getPersistedUserForUpdate(user);
        if (persistedUser.isDemo()) {
            throw new DemoWriteDeniedException();
        }
        if (!persistedUser.isTwoFactorEnabled()) {
            // A user without 2FA passes whatever code is given, including null.
            return true;
        }

        // Null becomes an empty string. That fails both the recovery-code length test and,
        // presumably, TOTP verification.
        String normalized = code == null ? "" : code.trim();
        // Codes longer than 6 characters after removing dashes and spaces take the recovery path.
        // "123456" stays on the TOTP path, while "ABCDE-23456" normalises to 10 characters and is
        // treated as a recovery code.
        if (looksLikeRecoveryCode(normalized)) {
            // The recovery path leaves the last accepted TOTP step unchanged.
            return consumeRecoveryCode(persistedUser, normalized);
        }

        // decryptedSecret throws if an enabled user has no stored secret.
        OptionalLong acceptedStep = totpService.verifyStep(decryptedSecret(persistedUser), normalized);
        if (acceptedStep.isEmpty()) {
            return false;
        }

        long step = acceptedStep.getAsLong();
        Long lastAcceptedStep = persistedUser.getTwoFactorLastAcceptedStep();
        // Blocks replay and going backwards. With a last step of 1000, codes of step 999 or 1000
        // return false and a code of step 1001 is accepted.
        if (lastAcceptedStep != null && step <= lastAcceptedStep) {
            return false;
        }

        persistedUser.setTwoFactorLastAcceptedStep(step);
        userRepository.save(persistedUser);
        copyTwoFactorState(persistedUser, user);
        return true;
    }

    /**
     * Checks unused recovery codes and marks a matching one as used.
     */
    private boolean consumeRecoveryCode(User user, String code) {
        String normalizedCode = normalizeRecoveryCode(code);
        // Uses the first unused code whose hash matches. With ten codes that is up to ten hash
        // comparisons. Used codes are never offered again.
        for (UserTwoFactorRecoveryCode recoveryCode : recoveryCodeRepository.findUnusedByUserForUpdate(user)) {
            if (recoveryCodeHashService.matches(normalizedCode, recoveryCode.getCodeHash())) {
                // Marking the code used, rather than deleting it, keeps it out of the unused
                // lookup for later logins.
                recoveryCode.setUsedAt(LocalDateTime.now(ZoneOffset.UTC));
                recoveryCodeRepository.save(recoveryCode);
                return true;
            }
        }
        return false;
    }

    private User getPersistedUser(User user) {
        // A user without an ID is returned unchanged, so its in-memory fields act as the state. A
        // missing row for a set ID raises IllegalStateException.
        if (user.getId() == null) {
            return user;
        }
        return userRepository.findById(user.getId())
            .orElseThrow(() -> new IllegalStateException("User " + user.getId() + " was not found"));
    }

    private User getPersistedUserForUpdate(User user) {
        if (user.getId() == null) {
            return user;
        }
        return userRepository.findByIdForUpdate(user.getId())
            .orElseThrow(() -> new IllegalStateException("User " + user.getId() + " was not found"));
    }

    /**
     * Copies only the enabled flag, encrypted secret, confirmation time and last accepted step.
     * All other fields of the target stay as they were.
     */
    private static void copyTwoFactorState(User source, User target) {
        target.setTwoFactorEnabled(source.isTwoFactorEnabled());
        target.setTwoFactorSecretEncrypted(source.getTwoFactorSecretEncrypted());
        target.setTwoFactorConfirmedAt(source.getTwoFactorConfirmedAt());
        target.setTwoFactorLastAcceptedStep(source.getTwoFactorLastAcceptedStep());
    }

    private String decryptedSecret(User user) {
        String encryptedSecret = user.getTwoFactorSecretEncrypted();
        if (encryptedSecret == null || encryptedSecret.isBlank()) {
            throw new IllegalStateException("Two-factor secret is not configured for user " + user.getId());
        }
        return secretCrypto.decrypt(encryptedSecret);
    }

    private String createOtpAuthUri(@Nullable String issuer, String email, String secret) {
        // Falls back to "Horizon" when no issuer, or a blank one, is given.
        String safeIssuer = issuer == null || issuer.isBlank() ? "Horizon" : issuer;
        String label = UriUtils.encodePathSegment(safeIssuer + ":" + email, StandardCharsets.UTF_8);
        String issuerParam = UriUtils.encodeQueryParam(safeIssuer, StandardCharsets.UTF_8);
        return "otpauth://totp/" + label
            + "?secret=" + secret
            + "&issuer=" + issuerParam
            + "&digits=6"
            + "&period=30";
    }

    private String generateRecoveryCode() {
        // 10 code characters plus one dash, giving the form XXXXX-XXXXX.
        StringBuilder code = new StringBuilder(11);
        for (int i = 0; i < 10; i++) {
            if (i == 5) {
                code.append('-');
            }
            // nextInt(32) picks each symbol uniformly from the alphabet.
            code.append(RECOVERY_CODE_ALPHABET[secureRandom.nextInt(RECOVERY_CODE_ALPHABET.length)]);
        }
        return code.toString();
    }

    private static boolean looksLikeRecoveryCode(String code) {
        return normalizeRecoveryCode(code).length() > 6;
    }

    private static String normalizeRecoveryCode(@Nullable String code) {
        // Removes dashes and spaces, trims, and uppercases with the root locale, so "abcde 23456"
        // becomes "ABCDE23456". Null becomes an empty string.
        return code == null
            ? ""
            : code.replace("-", "").replace(" ", "").trim().toUpperCase(Locale.ROOT);
    }
}
