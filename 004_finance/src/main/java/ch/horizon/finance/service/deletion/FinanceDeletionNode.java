package ch.horizon.finance.service.deletion;

import ch.horizon.core.data.base.model.BaseEntityAuditSecurity;
import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.finance.specification.deletion.FinanceDeletionReference;

import java.util.List;

/**
 * Declares deletion ownership and the retained-reference edges that must stop tenant-wide deletion.
 * <p>
 * Owned nodes are expanded only from {@link FinanceDeletionReference#aggregateOwner()}. Every other
 * relation is a retain-only guard and can never enlarge the tenant-wide selection.
 *
 * @param allowMissingTenant whether the owning relation may lack {@code tenantId} (e.g. ProjectionEvent)
 */
record FinanceDeletionNode<T extends BaseEntityAuditSecurity<?>>(
    Class<T> type,
    BaseRepository<T> repository,
    List<FinanceDeletionReference<T>> references,
    boolean allowMissingTenant
) {

    /**
     * Only the first aggregateOwner reference is used. Null means the type has no owner, and
     * includeOwned then adds no rows of it beyond the seed ids.
     */
    FinanceDeletionReference<T> owner() {
        return references.stream()
            .filter(FinanceDeletionReference::aggregateOwner)
            .findFirst()
            .orElse(null);
    }
}
