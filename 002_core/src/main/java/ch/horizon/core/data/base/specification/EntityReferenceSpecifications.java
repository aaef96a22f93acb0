/*
 * Matches entities whose id is in the search's id set and adds no other restriction, so callers
 * apply any further scoping.
 */
package ch.horizon.core.data.base.specification;

import ch.horizon.core.data.base.domain.EntityReferenceSearch;
import ch.horizon.core.data.base.model.BaseEntity;

import java.io.Serializable;

import org.springframework.data.jpa.domain.Specification;

/**
 * Specifications for finding entity references by ID.
 * Tenant filtering is added through BaseEntityAuditSecurityService.
 */
public class EntityReferenceSpecifications<T extends BaseEntity> extends BaseSpecifications<T, EntityReferenceSearch> {

	@Override
	public Specification<T> findByCriteria(EntityReferenceSearch search) {
		// An empty id set becomes an always-false disjunction, so no rows match rather than an
		// empty IN list being sent. For example, ids {3, 7} give id IN (3, 7).
		return (Specification<T> & Serializable) (root, query, builder) ->
				search.getIds().isEmpty()
						? builder.disjunction()
						: root.get("id").in(search.getIds());
	}
}
