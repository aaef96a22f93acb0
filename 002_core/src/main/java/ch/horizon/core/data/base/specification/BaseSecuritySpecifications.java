package ch.horizon.core.data.base.specification;

import ch.horizon.core.data.base.domain.BaseSearch;
import ch.horizon.core.data.base.model.BaseEntityAuditSecurity;

import java.io.Serializable;

import org.springframework.data.jpa.domain.Specification;

/**
 * Base specification class for tenant-aware entities.
 * <p>
 * <strong>Entity Type Requirement:</strong>
 * The Entity type parameter must have:
 * <ul>
 *   <li>tenantId property: Direct tenant column in the entity table</li>
 * </ul>
 *
 * @param <Entity> tenant-aware entity type
 * @param <Search> search criteria type
 */
public abstract class BaseSecuritySpecifications<Entity extends BaseEntityAuditSecurity<?>, Search extends BaseSearch>
        extends BaseSpecifications<Entity, Search> {

    /**
     * This method is for test only. It does not use the security context, but takes a tenantId parameter.
     */
    public Specification<Entity> addTenantFilterToSpecForTest(Search search, Long tenantId) {
        var baseSpec = this.findByCriteria(search);

        // Filters on the tenant passed in instead of the TenantProvider tenant. There is no
        // fallback to a predicate that matches nothing.
        return baseSpec.and((Specification<Entity> & Serializable) (root, query, cb) -> cb.equal(root.get("tenantId"), tenantId));
    }

}
