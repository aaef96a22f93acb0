/*
 * Records that a persisted user accepted a given version of a legal document type for an app at
 * registration, writing at most one acceptance row for each combination of user, app, type and
 * version. Generic search and persistence come from BaseEntityService, which this class supplies
 * with its repository and specification set.
 */
package ch.horizon.user.service;

import ch.horizon.core.common.model.AppIdentifier;
import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.core.data.base.service.BaseEntityService;
import ch.horizon.core.data.base.specification.BaseSpecifications;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.user.domain.LegalAcceptanceSearch;
import ch.horizon.user.model.LegalAcceptance;
import ch.horizon.user.model.LegalAcceptanceSource;
import ch.horizon.user.model.LegalDocumentType;
import ch.horizon.user.model.User;
import ch.horizon.user.repository.LegalAcceptanceRepository;
import ch.horizon.user.specification.LegalAcceptanceSpecifications;

import java.time.Clock;
import java.time.LocalDateTime;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class LegalAcceptanceService extends BaseEntityService<LegalAcceptance, LegalAcceptanceSearch> {

    private final LegalAcceptanceRepository repository;
    private final LegalAcceptanceSpecifications specifications;
    /**
     * Source of the acceptedAt timestamps, so tests or callers can fix the time.
     */
    private final Clock clock;

    public LegalAcceptanceService(
        final LegalAcceptanceRepository repository,
        final LegalAcceptanceSpecifications specifications,
        final Clock clock
    ) {
        this.repository = repository;
        this.specifications = specifications;
        this.clock = clock;
    }

    /**
     * Repeat calls with the same user, app, type and version return without writing, so only a new
     * version adds a row. The locale is stored as given and is not part of that check.
     */
    @Transactional
    public void recordRegistrationAcceptance(
        final User user,
        final AppIdentifier appId,
        final LegalDocumentType documentType,
        final String documentVersion,
        final String locale
    ) {
        DemoAccess.checkWriteAllowed();
        // The tenant is copied from the user onto the row, so both the user id and the tenant must
        // be present.
        if (user.getId() == null || user.getTenant() == null) {
            throw new IllegalArgumentException("Persisted user with tenant is required for legal acceptance.");
        }
        // The existence check and the insert run in the same transaction.
        if (repository.existsByUserIdAndAppIdAndDocumentTypeAndDocumentVersion(user.getId(), appId, documentType, documentVersion)) {
            return;
        }
        final var acceptance = new LegalAcceptance();
        acceptance.setUser(user);
        acceptance.setTenant(user.getTenant());
        acceptance.setAppId(appId);
        acceptance.setDocumentType(documentType);
        acceptance.setDocumentVersion(documentVersion);
        acceptance.setAcceptedAt(LocalDateTime.now(clock));
        acceptance.setLocale(locale);
        acceptance.setSource(LegalAcceptanceSource.REGISTRATION);
        repository.save(acceptance);
    }

    /**
     * Gives the base service the same repository that the existence check uses.
     */
    @Override
    protected BaseRepository<LegalAcceptance> getBaseRepository() {
        return repository;
    }

    @Override
    protected BaseSpecifications<LegalAcceptance, LegalAcceptanceSearch> getBaseSpecifications() {
        return specifications;
    }
}
