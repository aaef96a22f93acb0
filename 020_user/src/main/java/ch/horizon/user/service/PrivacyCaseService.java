/*
 * Moves privacy cases through their status lifecycle and supplies the repository and
 * specifications that the generic BaseEntityService base uses for search. Each transition first
 * calls DemoAccess.checkWriteAllowed, then changes the given entity, stamps times from the
 * injected Clock and saves it in its own transaction. Completion is gated by validateCompletion,
 * which demands whichever identity check, export and notification timestamps the case type and
 * flags require. Rejection needs only a non-blank reason.
 */
package ch.horizon.user.service;

import ch.horizon.core.data.base.exception.BusinessValidationException;
import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.core.data.base.service.BaseEntityService;
import ch.horizon.core.data.base.specification.BaseSpecifications;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.user.domain.PrivacyCaseSearch;
import ch.horizon.user.model.PrivacyCase;
import ch.horizon.user.model.PrivacyCaseStatus;
import ch.horizon.user.model.PrivacyCaseType;
import ch.horizon.user.model.PrivacyExportStatus;
import ch.horizon.user.repository.PrivacyCaseRepository;
import ch.horizon.user.specification.PrivacyCaseSpecifications;

import java.time.Clock;
import java.time.LocalDateTime;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PrivacyCaseService extends BaseEntityService<PrivacyCase, PrivacyCaseSearch> {

    private final PrivacyCaseRepository repository;
    private final PrivacyCaseSpecifications specifications;
    /**
     * Every timestamp set here comes from this clock, so a fixed Clock fixes all stamped times.
     */
    private final Clock clock;

    public PrivacyCaseService(PrivacyCaseRepository repository, PrivacyCaseSpecifications specifications, Clock clock) {
        this.repository = repository;
        this.specifications = specifications;
        this.clock = clock;
    }

    @Transactional
    public void markIdentityVerified(PrivacyCase privacyCase) {
        DemoAccess.checkWriteAllowed();
        // The verification time is stamped whatever the status. Only a case still waiting for
        // verification moves to IN_PROGRESS, so a REJECTED case gains the timestamp but keeps its
        // status.
        privacyCase.setIdentityVerifiedAt(LocalDateTime.now(clock));
        if (privacyCase.getStatus() == PrivacyCaseStatus.WAITING_FOR_IDENTITY_VERIFICATION) {
            privacyCase.setStatus(PrivacyCaseStatus.IN_PROGRESS);
        }
        repository.save(privacyCase);
    }

    @Transactional
    public void startProcessing(PrivacyCase privacyCase) {
        DemoAccess.checkWriteAllowed();
        // No status precondition is checked; the case becomes IN_PROGRESS from whatever status it
        // had.
        privacyCase.setStatus(PrivacyCaseStatus.IN_PROGRESS);
        repository.save(privacyCase);
    }

    @Transactional
    public void complete(PrivacyCase privacyCase) {
        DemoAccess.checkWriteAllowed();
        // Validation runs before any field changes, so a failed check leaves the entity unmodified
        // and unsaved.
        validateCompletion(privacyCase);
        privacyCase.setStatus(PrivacyCaseStatus.COMPLETED);
        privacyCase.setCompletedAt(LocalDateTime.now(clock));
        repository.save(privacyCase);
    }

    @Transactional
    public void reject(PrivacyCase privacyCase, String reason) {
        DemoAccess.checkWriteAllowed();
        // A whitespace-only reason is refused with a message key; any other reason is stored as
        // given, without trimming.
        if (reason.isBlank()) {
            throw new BusinessValidationException("#privacycase.validation.rejectionReason.required");
        }
        privacyCase.setRejectionReason(reason);
        privacyCase.setStatus(PrivacyCaseStatus.REJECTED);
        // Rejection also sets completedAt, so this field marks any closing of the case, not only a
        // successful completion.
        privacyCase.setCompletedAt(LocalDateTime.now(clock));
        repository.save(privacyCase);
    }

    /**
     * Checks run in a fixed order and the first failure is thrown, so a self-service case lacking
     * both identity verification and an export reports only the identity error.
     */
    private void validateCompletion(PrivacyCase privacyCase) {
        PrivacyCaseType caseType = privacyCase.getCaseType();
        if (caseType == null) {
            throw new BusinessValidationException("#privacycase.validation.caseType.required");
        }
        if (caseType.isSelfService() && privacyCase.getIdentityVerifiedAt() == null) {
            throw new BusinessValidationException("#privacycase.validation.identityVerified.required");
        }
        if (caseType.requiresExportBeforeCompletion() && !hasGeneratedOrCompletedExport(privacyCase)) {
            throw new BusinessValidationException("#privacycase.validation.export.required");
        }
        if (privacyCase.isAuthorityNotificationRequired() && privacyCase.getAuthorityNotifiedAt() == null) {
            throw new BusinessValidationException("#privacycase.validation.authorityNotifiedAt.required");
        }
        if (privacyCase.isDataSubjectNotificationRequired() && privacyCase.getDataSubjectsNotifiedAt() == null) {
            throw new BusinessValidationException("#privacycase.validation.dataSubjectsNotifiedAt.required");
        }
    }

    private boolean hasGeneratedOrCompletedExport(PrivacyCase privacyCase) {
        // Either a GENERATED or a COMPLETED export satisfies the requirement; any other status,
        // including null, does not.
        return privacyCase.getExportStatus() == PrivacyExportStatus.GENERATED
                || privacyCase.getExportStatus() == PrivacyExportStatus.COMPLETED;
    }

    @Override
    protected BaseRepository<PrivacyCase> getBaseRepository() {
        return repository;
    }

    @Override
    protected BaseSpecifications<PrivacyCase, PrivacyCaseSearch> getBaseSpecifications() {
        return specifications;
    }
}
