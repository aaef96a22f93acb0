package ch.horizon.core.data.base.service;

import ch.horizon.core.data.base.domain.BaseSearch;
import ch.horizon.core.data.base.domain.EntityReferenceSearch;
import ch.horizon.core.data.base.model.BaseEntityAuditSecurity;
import ch.horizon.core.data.base.specification.BaseSpecifications;
import ch.horizon.core.data.base.specification.EntityReferenceSpecifications;
import ch.horizon.core.data.base.util.TenantProvider;
import ch.horizon.core.service.security.DemoAccess;

import jakarta.persistence.EntityNotFoundException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.transaction.annotation.Transactional;

/**
 * Base service for tenant-aware entities.
 * <p>
 * Provides secure CRUD operations with automatic tenant filtering:
 * <ul>
 *   <li>All finder methods add {@code WHERE tenant_id = :currentTenant} to queries</li>
 *   <li>{@link #saveEntity(BaseEntityAuditSecurity)} automatically sets tenant_id from context</li>
 *   <li>Modification and deletion operations only apply to entities in the current tenant scope</li>
 *   <li>Entities outside the current tenant are treated as not found</li>
 * </ul>
 * <p>
 * <strong>Key point:</strong> {@link TenantProvider} provides the tenant ID for the current request.
 * Without a tenant context, queries match no entities and save operations fail.
 */
public abstract class BaseEntityAuditSecurityService<U, Entity extends BaseEntityAuditSecurity<U>, Search extends BaseSearch>
        extends BaseEntityService<Entity, Search> {

    private final TenantProvider tenantProvider;

    /**
     * Constructor injection of TenantProvider.
     */
    protected BaseEntityAuditSecurityService(TenantProvider tenantProvider) {
        this.tenantProvider = tenantProvider;
    }

    /**
     * Gets the current tenant ID.
     * <p>
     * Delegates to {@link TenantProvider#getCurrentTenantId()} to obtain the tenant ID
     * for the current request.
     *
     * @return Optional tenant ID for the current tenant, empty if no tenant context is available
     */
    protected Optional<Long> getCurrentTenantId() {
        return tenantProvider.getCurrentTenantId();
    }

    /**
     * Creates a tenant ID filter specification.
     * <p>
     * If no tenant ID is available, the specification matches no entities.
     * This ensures that tenant-aware entities cannot be accessed without proper tenant context.
     *
     * @return Specification that filters by current tenant ID
     */
    protected Specification<Entity> tenantIdSpecification() {
        Optional<Long> tenantId = getCurrentTenantId();
        // With no tenant context this falls back to a predicate that is always false, so every
        // tenant-filtered query returns no rows instead of all rows. The intersection cast makes
        // the lambda Serializable.
        return tenantId.map(tid -> (Specification<Entity> & Serializable) (root, query, builder) ->
                builder.equal(root.get("tenantId"), tid)).orElseGet(() -> (Specification<Entity> & Serializable) (root, query, builder) ->
                builder.disjunction());
    }

    /**
     * Saves or updates a tenant-aware entity with automatic tenant ID setting.
     * <p>
     * <strong>Important:</strong> This method automatically sets the tenant ID from the current
     * security context before saving. If no tenant context is available, an exception is thrown.
     *
     * @param entity the entity to save
     */
    @Override
    @Transactional
    public void saveEntity(Entity entity) {
        DemoAccess.checkWriteAllowed();
        Entity requiredEntity = Objects.requireNonNull(entity, "Tenant-aware entity must not be null.");
        Long tenantId = getCurrentTenantId().orElseThrow(() -> new IllegalStateException(
                "Cannot save tenant-aware entity: No tenant context available."));

        // An entity that already has an id must exist in the current tenant. Otherwise saving by
        // id could overwrite another tenant's row. This check runs before the tenant id is set,
        // which would otherwise reassign the row.
        if (requiredEntity.getId() != null && findOwnedEntityById(requiredEntity.getId()).isEmpty()) {
            throw tenantEntityNotFound();
        }

        // The hook runs before the tenant id is assigned, so any tenant id set in the hook is
        // always replaced by the context tenant.
        prepareEntityForSave(requiredEntity);
        requiredEntity.setTenantId(tenantId);
        super.saveEntity(requiredEntity);
    }

    @Transactional(readOnly = true)
    public Map<Long, Entity> findReferences(Collection<Long> ids) {
        // Duplicates are collapsed here. Set.copyOf throws NullPointerException on a null
        // collection or a null element.
        List<Long> uniqueIds = new ArrayList<>(Set.copyOf(ids));
        // Entries follow query result order, not the caller's order.
        Map<Long, Entity> result = new LinkedHashMap<>();
        // Ids are queried in batches of 256 to keep each IN list bounded. For example, 600 ids
        // give batches of 256, 256 and 88.
        for (int offset = 0; offset < uniqueIds.size(); offset += EntityReferenceSearch.MAX_IDS) {
            Set<Long> batch = Set.copyOf(uniqueIds.subList(offset, Math.min(offset + EntityReferenceSearch.MAX_IDS, uniqueIds.size())));
            Specification<Entity> specification = new EntityReferenceSpecifications<Entity>()
                    .findByCriteria(new EntityReferenceSearch(batch));
            // The page size equals the batch size, so a single page holds every match. The batch
            // is never empty here. Ids that are missing or belong to another tenant are simply
            // absent from the map.
            getBaseRepository().findAllBy(addTenantFilterToSpecification(specification), PageRequest.of(0, batch.size()))
                    .forEach(entity -> result.put(entity.getId(), entity));
        }
        // Empty input gives an empty map without running a query.
        return result;
    }

    @Transactional
    protected void saveEntities(Collection<Entity> entities) {
        DemoAccess.checkWriteAllowed();
        // This copy rejects null elements. An empty collection returns before the tenant lookup,
        // so it succeeds even without tenant context.
        List<Entity> required = List.copyOf(entities);
        if (required.isEmpty()) {
            return;
        }
        Long tenantId = getCurrentTenantId().orElseThrow(() -> new IllegalStateException(
                "Cannot save tenant-aware entity: No tenant context available."));
        // Only entities that already have an id need an ownership check; new entities are skipped.
        Set<Long> existingIds = required.stream()
                .map(Entity::getId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        // Every existing id must be found in the current tenant. For example, ids {5, 7} where
        // only 5 is owned give a map of size 1, which is not 2, so the call throws.
        if (findReferences(existingIds).size() != existingIds.size()) {
            throw tenantEntityNotFound();
        }
        prepareEntitiesForSave(required);
        required.forEach(entity -> entity.setTenantId(tenantId));
        // This saves through the repository directly, so saveEntity and its per-entity checks are
        // not called for these entities.
        getBaseRepository().saveAll(required);
    }

    /**
     * By default this applies the per-entity hook to each entity. Override it to prepare a whole
     * batch at once.
     */
    protected void prepareEntitiesForSave(List<Entity> entities) {
        entities.forEach(this::prepareEntityForSave);
    }

    /**
     * No-op hook for subclasses, called before the tenant id is assigned.
     */
    protected void prepareEntityForSave(Entity entity) {
    }

    /**
     * Deletes a tenant-aware entity scoped to the current tenant.
     *
     * @param entity the entity to delete
     */
    @Override
    @Transactional
    public void deleteEntity(Entity entity) {
        DemoAccess.checkWriteAllowed();
        Entity requiredEntity = Objects.requireNonNull(entity, "Tenant-aware entity must not be null.");
        // The entity is reloaded within the tenant and that loaded instance is deleted, not the
        // argument. A null id or a foreign id throws not-found.
        Entity ownedEntity = findOwnedEntityById(requiredEntity.getId()).orElseThrow(BaseEntityAuditSecurityService::tenantEntityNotFound);
        super.deleteEntity(ownedEntity);
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<Entity> getEntity(Long id) {
        // A null id returns empty without querying.
        if (id == null) {
            return Optional.empty();
        }
        // Subclass constraints from getEntitySpecification are combined with the tenant filter, so
        // an entity of another tenant reads as empty.
        return getBaseRepository().findOneBy(addTenantFilterToSpecification(getEntitySpecification(id)));
    }

    /**
     * Returns a specification for finding an entity by ID.
     * Subclasses can override this to add additional constraints (e.g., JOIN FETCH).
     *
     * @param id the entity ID
     * @return specification for finding the entity
     */
    protected Specification<Entity> getEntitySpecification(Long id) {
        return (Specification<Entity> & Serializable) (root, query, builder) ->
                builder.equal(root.get("id"), id);
    }

    /**
     * This uses a plain id predicate rather than getEntitySpecification, so subclass constraints
     * never affect ownership checks.
     */
    private Optional<Entity> findOwnedEntityById(Long id) {
        if (id == null) {
            return Optional.empty();
        }
        return getBaseRepository().findOneBy(addTenantFilterToSpecification((Specification<Entity> & Serializable) (root, query, builder) ->
                builder.equal(root.get("id"), id)));
    }

    /**
     * Missing and foreign entities produce the same message, so callers cannot tell them apart.
     */
    private static EntityNotFoundException tenantEntityNotFound() {
        return new EntityNotFoundException("Tenant-aware entity not found.");
    }

    // ==================== Read Operations ====================

    @Override
    public Optional<Entity> findOneBy(Search search) {
        return getBaseRepository().findOneBy(addTenantFilterToSpecification(bySearch(search)));
    }

    @Override
    public List<Entity> findAll() {
        // Unlike the base class, this is restricted to the current tenant.
        return getBaseRepository().findAll(tenantIdSpecification());
    }

    @Override
    public List<Entity> findAllEntities(Search search) {
        return getBaseRepository().findAllBy(addTenantFilterToSpecification(bySearch(search)));
    }

    @Override
    public List<Entity> findAllEntities(Search search, Sort sort) {
        return getBaseRepository().findAll(addTenantFilterToSpecification(bySearch(search)), sort);
    }

    @Override
    public Stream<Entity> findAllEntities(Search search, Pageable pageable) {
        return getBaseRepository().findAllBy(addTenantFilterToSpecification(bySearch(search)), pageable).stream();
    }

    // ==================== Count Operations ====================

    @Override
    public long countEntity(Search search) {
        return getBaseRepository().countBy(addTenantFilterToSpecification(bySearch(search)));
    }

    @Override
    public long countEntity() {
        return getBaseRepository().count(tenantIdSpecification());
    }

    // ==================== Helper Methods ====================

    /**
     * Adds tenant filtering to the specification.
     * If the base specification is null, returns the tenant ID filter only.
     */
    protected Specification<Entity> addTenantFilterToSpecification(Specification<Entity> baseSpec) {
        // The tenant is read when the specification is built, not when the query runs.
        return Optional.ofNullable(baseSpec)
                .map(spec -> spec.and(tenantIdSpecification()))
                .orElse(tenantIdSpecification());
    }

    /**
     * Gets the base specification for the search.
     * Subclasses provide entity-specific filtering via {@link #getBaseSpecifications()}.
     */
    @Override
    protected Specification<Entity> bySearch(Search search) {
        return getBaseSpecifications().findByCriteria(search);
    }

    @Override
    protected abstract BaseSpecifications<Entity, Search> getBaseSpecifications();

}
