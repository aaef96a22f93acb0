/*
 * Implements identifier lookup on top of BaseRepositoryJpaSpec by building an equality
 * Specification and passing it to findOneBy.
 */
package ch.horizon.tenant.repository;

import ch.horizon.core.data.base.repository.BaseRepositoryJpaSpec;
import ch.horizon.tenant.model.Tenant;
import ch.horizon.tenant.model.Tenant_;

import jakarta.persistence.EntityManager;

import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.springframework.data.jpa.domain.Specification;

public class TenantJpaRepositoryImpl extends BaseRepositoryJpaSpec<Tenant>
        implements TenantJpaRepository {

    public TenantJpaRepositoryImpl(EntityManager em) {
        super(Tenant.class, em);
    }

    @Override
    public Optional<Tenant> findByIdentifier(@Nullable String identifier) {
        // A null identifier returns empty without running a query.
        if (identifier == null) return Optional.empty();
        Specification<Tenant> spec = (root, query, cb)
                -> cb.equal(root.get(Tenant_.IDENTIFIER), identifier);
        return findOneBy(spec);
    }
}
