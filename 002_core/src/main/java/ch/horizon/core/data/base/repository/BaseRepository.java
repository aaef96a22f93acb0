package ch.horizon.core.data.base.repository;

import ch.horizon.core.data.base.model.BaseEntity;

import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Slice;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.repository.NoRepositoryBean;
import org.springframework.data.repository.core.support.RepositoryMetadataAccess;

/**
 * Base repository interface for all domain repositories. Provides standard JPA operations plus common query methods.
 * <p>
 * <b>Unbounded results</b>: {@code JpaRepository} inherits {@code findAll()} which returns
 * {@code List<T>} without bounds. Use
 * {@link #findAllBy(Specification, org.springframework.data.domain.Pageable)} or
 * {@link #findAllPageBy(Specification, org.springframework.data.domain.Pageable)} for
 * bounded alternatives suited to large datasets.
 *
 * @param <T> of the domain entity
 */
@NoRepositoryBean
public interface BaseRepository<T extends BaseEntity> extends JpaRepository<T, Long>, JpaSpecificationExecutor<T>, RepositoryMetadataAccess {

    /**
     * Find all entities matching the specification.
     * @param spec specification
     * @return List of entities, empty if no matches
     */
    List<T> findAllBy(@Nullable Specification<T> spec);

    /**
     * Find all entities matching the specification.
     * @param spec specification
     * @param pageable for pagination
     * @return Slice of entities, empty if no matches
     */
    Slice<T> findAllBy(@Nullable Specification<T> spec, Pageable pageable);

    /**
     * Find all entities matching the specification.
     * @param spec specification
     * @param pageable for pagination
     * @return Page of entities, empty if no matches
     */
    Page<T> findAllPageBy(@Nullable Specification<T> spec, Pageable pageable);

    /**
     * Find a single entity matching the specification.
     * @param spec specification
     * @return Optional containing the entity if found
     */
    Optional<T> findOneBy(@Nullable Specification<T> spec);

    /**
     * Drop-in for {@link JpaSpecificationExecutor#count(Specification)} returning count of entities
     * matching the criteria.
     *
     * @param spec specification
     * @return count of matching entities
     */
    long countBy(@Nullable Specification<T> spec);

}
