/*
 * Repository contract for privacy cases scoped by tenant, user and app: finds the newest case of
 * one type whose status is in a given set, lists all such cases newest first, and bulk deletes a
 * user's cases.
 */
package ch.horizon.user.repository;

import ch.horizon.core.common.model.AppIdentifier;
import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.user.model.PrivacyCase;
import ch.horizon.user.model.PrivacyCaseStatus;
import ch.horizon.user.model.PrivacyCaseType;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

public interface PrivacyCaseJpaRepository extends BaseRepository<PrivacyCase> {

    Optional<PrivacyCase> findFirstByTenantIdAndUserIdAndAppIdAndCaseTypeAndStatusInOrderByRequestedAtDesc(
        Long tenantId,
        Long userId,
        AppIdentifier appId,
        PrivacyCaseType caseType,
        Collection<PrivacyCaseStatus> statuses
    );

    List<PrivacyCase> findByTenantIdAndUserIdAndAppIdOrderByRequestedAtDesc(Long tenantId, Long userId, AppIdentifier appId);

    void deleteAllByUserId(Long userId);
}
