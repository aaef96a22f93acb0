/*
 * Lets a user file privacy requests for an app and list their own requests. requestPrivacyCase
 * resolves the user's tenant and both persisted ids, then reuses the newest case with the same
 * tenant, user, app and type that is still open. Only if none exists does it create a new case
 * that waits for identity verification and is due in 30 days. The result flags which of the two
 * happened. Both public methods throw NullPointerException when the user, the tenant or either id
 * is missing.
 */
package ch.horizon.user.service;

import ch.horizon.core.common.model.AppIdentifier;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.core.service.security.ratelimit.RateLimitPlan;
import ch.horizon.core.service.security.ratelimit.annotation.RateLimited;
import ch.horizon.tenant.model.Tenant;
import ch.horizon.user.model.PrivacyCase;
import ch.horizon.user.model.PrivacyCaseStatus;
import ch.horizon.user.model.PrivacyCaseType;
import ch.horizon.user.model.User;
import ch.horizon.user.repository.PrivacyCaseRepository;

import java.time.Clock;
import java.time.LocalDateTime;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PrivacySelfServiceService {

    /**
     * These statuses count as still pending. A COMPLETED or REJECTED case of the same type does
     * not block a new request.
     */
    private static final Set<PrivacyCaseStatus> OPEN_STATUSES = EnumSet.of(
            PrivacyCaseStatus.OPEN,
            PrivacyCaseStatus.WAITING_FOR_IDENTITY_VERIFICATION,
            PrivacyCaseStatus.IN_PROGRESS
    );

    private final PrivacyCaseRepository repository;
    private final Clock clock;

    public PrivacySelfServiceService(PrivacyCaseRepository repository, Clock clock) {
        this.repository = repository;
        this.clock = clock;
    }

    /**
     * The SpEL key joins user id, app and case type, so limits are keyed per user, app and case
     * type. With a null user, ?. makes the id part null instead of throwing.
     */
    @Transactional
    @RateLimited(
        key = "#user?.id + ':' + #appId + ':' + #caseType",
        plan = RateLimitPlan.PRIVACY_SELF_SERVICE_REQUEST
    )
    public PrivacySelfServiceResult requestPrivacyCase(
        User user,
        AppIdentifier appId,
        PrivacyCaseType caseType,
        @Nullable String message
    ) {
        // This check runs even when an existing case is returned and nothing is written.
        DemoAccess.checkWriteAllowed();
        Tenant tenant = requireTenant(user);
        Long tenantId = requireId(tenant.getId(), "Tenant must be persisted.");
        Long userId = requireId(user.getId(), "User must be persisted.");

        // Only the newest matching open case is reused. orElseGet builds the new case lazily, so
        // save runs only when no open duplicate exists.
        return repository.findFirstByTenantIdAndUserIdAndAppIdAndCaseTypeAndStatusInOrderByRequestedAtDesc(
                        tenantId,
                        userId,
                        appId,
                        caseType,
                        OPEN_STATUSES)
                .map(existing -> new PrivacySelfServiceResult(existing, true))
                .orElseGet(() -> new PrivacySelfServiceResult(
                        createCase(user, tenant, appId, caseType, message),
                        false));
    }

    @Transactional(readOnly = true)
    public List<PrivacyCase> findRequests(User user, AppIdentifier appId) {
        Tenant tenant = requireTenant(user);
        Long tenantId = requireId(tenant.getId(), "Tenant must be persisted.");
        Long userId = requireId(user.getId(), "User must be persisted.");
        // Returns every case of the user for this app, in any status, newest request first.
        return repository.findByTenantIdAndUserIdAndAppIdOrderByRequestedAtDesc(tenantId, userId, appId);
    }

    private PrivacyCase createCase(
        User user,
        Tenant tenant,
        AppIdentifier appId,
        PrivacyCaseType caseType,
        @Nullable String message
    ) {
        // One timestamp feeds both requestedAt and dueAt, so the due date is exactly 30 days
        // later: a request at 10:00 on day 1 is due at 10:00 on day 31.
        LocalDateTime requestedAt = LocalDateTime.now(clock);
        PrivacyCase privacyCase = new PrivacyCase();
        privacyCase.setTenant(tenant);
        privacyCase.setUser(user);
        // The requester email is taken from the user at filing time.
        privacyCase.setRequesterEmail(user.getEmail());
        privacyCase.setAppId(appId);
        privacyCase.setCaseType(caseType);
        // New self-service cases start waiting for identity verification.
        // PrivacyCaseService.markIdentityVerified moves them on to IN_PROGRESS.
        privacyCase.setStatus(PrivacyCaseStatus.WAITING_FOR_IDENTITY_VERIFICATION);
        privacyCase.setRequestedAt(requestedAt);
        privacyCase.setDueAt(requestedAt.plusDays(30));
        privacyCase.setSummary(summaryFor(caseType));
        privacyCase.setNotes(normalize(message));
        return repository.save(privacyCase);
    }

    private Tenant requireTenant(User user) {
        Objects.requireNonNull(user, "User is required.");
        return Objects.requireNonNull(user.getTenant(), "User tenant is required.");
    }

    private Long requireId(Long id, String message) {
        return Objects.requireNonNull(id, message);
    }

    private String summaryFor(PrivacyCaseType caseType) {
        // ACCESS, EXPORT and ERASURE get fixed German summaries, and any other case type gets the
        // generic one.
        return switch (caseType) {
            case ACCESS -> "Self-Service: Auskunft zu meinen Daten";
            case EXPORT -> "Self-Service: Meine Daten als Datei";
            case ERASURE -> "Self-Service: Daten löschen lassen";
            default -> "Self-Service: Datenschutzanfrage";
        };
    }

    /**
     * Null or blank messages become null, and others are trimmed, so "  hi " is stored as "hi".
     */
    private @Nullable String normalize(@Nullable String message) {
        if (message == null || message.isBlank()) {
            return null;
        }
        return message.trim();
    }
}
