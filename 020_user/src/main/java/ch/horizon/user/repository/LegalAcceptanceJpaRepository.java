/*
 * Repository contract for legal acceptance records: checks whether a user accepted a given
 * document type and version in an app, and removes all of a user's records.
 */
package ch.horizon.user.repository;

import ch.horizon.core.common.model.AppIdentifier;
import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.user.model.LegalAcceptance;
import ch.horizon.user.model.LegalDocumentType;

public interface LegalAcceptanceJpaRepository extends BaseRepository<LegalAcceptance> {

    boolean existsByUserIdAndAppIdAndDocumentTypeAndDocumentVersion(
        Long userId,
        AppIdentifier appId,
        LegalDocumentType documentType,
        String documentVersion
    );

    void deleteAllByUserId(Long userId);
}
