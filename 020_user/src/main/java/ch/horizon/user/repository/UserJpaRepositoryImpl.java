/*
 * Implements the user repository on the shared JPA base, mixing Specification lookups through the
 * inherited findOneBy, a locked entity-manager find, Criteria queries on the generated metamodel
 * and native SQL on the users table. Every method checks its nullable argument first and, for
 * null, returns an empty Optional, an empty list, zero or nothing without running a query.
 */
package ch.horizon.user.repository;

import ch.horizon.core.data.base.repository.BaseRepositoryJpaSpec;
import ch.horizon.tenant.model.Tenant_;
import ch.horizon.user.model.User;
import ch.horizon.user.model.User_;

import jakarta.persistence.EntityManager;
import jakarta.persistence.LockModeType;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Root;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.springframework.data.jpa.domain.Specification;

public class UserJpaRepositoryImpl extends BaseRepositoryJpaSpec<User> implements UserJpaRepository {

    public UserJpaRepositoryImpl(EntityManager em) {
        super(User.class, em);
    }

    @Override
    public Optional<User> findByEmail(@Nullable String email) {
        if (email == null) return Optional.empty();
        Specification<User> spec = (root, query, cb) -> cb.equal(root.get("email"), email);
        return findOneBy(spec);
    }

    @Override
    public Optional<User> findByIdWithTenant(@Nullable Long id) {
        if (id == null) return Optional.empty();
        Specification<User> spec = (root, query, cb) -> {
            // The left fetch join loads the tenant in the same query and still returns a user
            // without a tenant; distinct keeps the fetch join from yielding duplicate roots.
            root.fetch(User_.tenant, JoinType.LEFT);
            query.distinct(true);
            return cb.equal(root.get(User_.id), id);
        };
        return findOneBy(spec);
    }

    @Override
    public Optional<User> findByIdForUpdate(@Nullable Long id) {
        if (id == null) return Optional.empty();
        // The pessimistic write lock holds the user row until the transaction ends, so this must
        // run inside a transaction and concurrent callers asking for the same lock wait; em.find
        // gives null when no row exists, which becomes an empty Optional.
        return Optional.ofNullable(em.find(User.class, id, LockModeType.PESSIMISTIC_WRITE));
    }

    @Override
    public long countByTenantId(@Nullable Long tenantId) {
        if (tenantId == null) return 0L;
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<Long> cq = cb.createQuery(Long.class);
        Root<User> root = cq.from(User.class);
        cq.select(cb.count(root));
        // Navigating tenant.id compares the foreign key: tenant 7 with three users counts 3, and
        // an unknown tenant counts 0.
        cq.where(cb.equal(root.get(User_.tenant).get(Tenant_.id), tenantId));
        return em.createQuery(cq).getSingleResult();
    }

    @Override
    public List<User> findAllByTenantId(@Nullable Long tenantId) {
        if (tenantId == null) return Collections.emptyList();
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<User> cq = cb.createQuery(User.class);
        Root<User> root = cq.from(User.class);
        cq.select(root);
        cq.where(cb.equal(root.get(User_.tenant).get(Tenant_.id), tenantId));
        return em.createQuery(cq).getResultList();
    }

    @Override
    public List<Long> findAllUserIdsByTenantId(@Nullable Long tenantId) {
        if (tenantId == null) return Collections.emptyList();
        // Native SQL selects only the id column, so no User entities are loaded.
        return em.createNativeQuery("SELECT id FROM users WHERE tenant_id = :tenantId", Long.class)
            .setParameter("tenantId", tenantId)
            .getResultList();
    }

    @Override
    public void deleteAllByTenantId(@Nullable Long tenantId) {
        if (tenantId == null) return;
        // The native delete bypasses the persistence context, so User objects already loaded
        // remain in memory.
        em.createNativeQuery("DELETE FROM users WHERE tenant_id = :tenantId")
            .setParameter("tenantId", tenantId).executeUpdate();
    }
}
