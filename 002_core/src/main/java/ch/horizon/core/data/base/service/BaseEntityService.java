/*
 * A generic CRUD service that pairs a repository supplied by the subclass with a specification
 * builder supplied by the subclass. Every modifying method calls DemoAccess.checkWriteAllowed()
 * before it touches the repository and runs in a transaction, while reads run in read-only
 * transactions. Search-based reads and counts turn the search into a Specification through
 * bySearch, which delegates to getBaseSpecifications().findByCriteria, so a subclass changes
 * filtering by overriding either one. getEntity, the no-argument findAll and the no-argument
 * countEntity skip specifications and call the repository directly.
 */
package ch.horizon.core.data.base.service;

import ch.horizon.core.data.base.domain.BaseSearch;
import ch.horizon.core.data.base.model.BaseEntity;
import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.core.data.base.specification.BaseSpecifications;
import ch.horizon.core.service.security.DemoAccess;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.transaction.annotation.Transactional;

public abstract class BaseEntityService<Entity extends BaseEntity, Search extends BaseSearch> {

    /**
     * The logger is built from getClass(), so it is named after the concrete subclass rather than
     * this base class.
     */
    protected final Logger LOG = LoggerFactory.getLogger(getClass());

    protected abstract BaseRepository<Entity> getBaseRepository();

    protected abstract BaseSpecifications<Entity, Search> getBaseSpecifications();

    // ==================== Modify Operations ====================

    @Transactional
    public void deleteEntity(Entity entity) {
        DemoAccess.checkWriteAllowed();
        getBaseRepository().delete(entity);
    }

    @Transactional
    public void deleteEntities(Collection<Entity> entities) {
        DemoAccess.checkWriteAllowed();
        // Each element goes through deleteEntity, so a subclass override of deleteEntity, such as
        // a scoping check, applies to every element. An empty collection deletes nothing, but the
        // write check above still runs.
        entities.forEach(this::deleteEntity);
    }

    @Transactional
    public void saveEntity(Entity entity) {
        DemoAccess.checkWriteAllowed();
        getBaseRepository().save(entity);
    }

    // ==================== Read Operations ====================

    @Transactional(readOnly = true)
    public Optional<Entity> getEntity(Long id) {
        // This is a plain primary-key lookup with no specification, so no search or filter
        // constraints apply unless a subclass overrides it.
        return getBaseRepository().findById(id);
    }

    @Transactional(readOnly = true)
    public Optional<Entity> findOneBy(@Nullable Search search) {
        return getBaseRepository().findOneBy(bySearch(search));
    }

    @Transactional(readOnly = true)
    public List<Entity> findAll() {
        return getBaseRepository().findAll();
    }

    @Transactional(readOnly = true)
    public List<Entity> findAllEntities(@Nullable Search search) {
        return getBaseRepository().findAllBy(bySearch(search));
    }

    @Transactional(readOnly = true)
    public List<Entity> findAllEntities(@Nullable Search search, Sort sort) {
        return getBaseRepository().findAll(bySearch(search), sort);
    }

    @Transactional(readOnly = true)
    public Stream<Entity> findAllEntities(@Nullable Search search, Pageable pageable) {
        return getBaseRepository().findAllBy(bySearch(search), pageable).stream();
    }

    // ==================== Count Operations ====================

    @Transactional(readOnly = true)
    public long countEntity(@Nullable Search search) {
        return getBaseRepository().countBy(bySearch(search));
    }

    @Transactional(readOnly = true)
    public long countEntity() {
        // This counts every row in the repository and ignores any search criteria.
        return getBaseRepository().count();
    }

    // ==================== Helper Methods ====================

    protected @Nullable Specification<Entity> bySearch(@Nullable Search search) {
        return getBaseSpecifications().findByCriteria(search);
    }

}
