package ch.horizon.core.data.base.repository;

import ch.horizon.core.data.base.model.BaseEntity;

import jakarta.persistence.EntityManager;
import jakarta.persistence.TypedQuery;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;

import org.aopalliance.intercept.MethodInvocation;
import org.jspecify.annotations.Nullable;
import org.springframework.aop.TargetSource;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.aop.interceptor.ExposeInvocationInterceptor;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Slice;
import org.springframework.data.domain.SliceImpl;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.support.CrudMethodMetadata;
import org.springframework.data.jpa.repository.support.JpaEntityInformation;
import org.springframework.data.jpa.repository.support.JpaEntityInformationSupport;
import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Base repository implementation for all domain repositories.
 * <p>
 * Provides standard JPA operations plus dynamic query support via specifications.
 *
 * @param <T> of the domain entity
 */
@SuppressWarnings("NullAway.Init")
public class BaseRepositoryJpaSpec<T extends BaseEntity>  extends SimpleJpaRepository<T, Long> implements BaseRepository<T> {

    protected final JpaEntityInformation<T, Long> entityInformation;
    protected final Class<T> domainClass;
    protected final EntityManager em;

    /**
     * Constructor for the repository, initializing the EntityManager and EntityInformation.
     *
     * @param domainClass   entity class
     * @param entityManager JPA EntityManager
     */
    @SuppressWarnings("unchecked")
    public BaseRepositoryJpaSpec(Class<T> domainClass, EntityManager entityManager) {
        // Entity information is resolved through the entity manager, so the class must be a
        // managed entity.
        this((JpaEntityInformation<T, Long>) JpaEntityInformationSupport.getEntityInformation(domainClass, entityManager), entityManager);
    }

    /**
     * Constructor for the repository, initializing the EntityManager and EntityInformation.
     *
     * @param entityInformation JPA EntityInformation
     * @param entityManager     JPA EntityManager
     */
    public BaseRepositoryJpaSpec(JpaEntityInformation<T, Long> entityInformation, EntityManager entityManager) {
        super(entityInformation, entityManager);
        this.em = entityManager;
        this.domainClass = entityInformation.getJavaType();
        this.entityInformation = entityInformation;

        // This runs last because it replaces the CRUD method metadata set up by
        // SimpleJpaRepository.
        this.setupMetaData();
    }

    /**
     * Initializes the metadata for the CRUD operations.
     */
    protected void setupMetaData() {
        // The proxy has no fixed target. Each call looks up the metadata bound for the repository
        // method currently being invoked.
        ProxyFactory factory = new ProxyFactory();
        factory.addInterface(CrudMethodMetadata.class);
        factory.setTargetSource(new TargetSource() {
            @Override
            public Class<?> getTargetClass() {
                return CrudMethodMetadata.class;
            }

            @Override
            public boolean isStatic() {
                // Because the source is non-static, getTarget runs on every method call rather
                // than once.
                return false;
            }

            @Override
            @Nullable
            public Object getTarget() throws Exception {
                // This requires ExposeInvocationInterceptor in the calling chain, otherwise
                // currentInvocation throws IllegalStateException. It returns null when no metadata
                // is bound for the method.
                MethodInvocation invocation = ExposeInvocationInterceptor.currentInvocation();
                return TransactionSynchronizationManager.getResource(invocation.getMethod());
            }

            @Override
            public void releaseTarget(Object o) throws Exception {
                // No action needed
            }
        });

        CrudMethodMetadata metadataProxy = (CrudMethodMetadata) factory.getProxy(this.getClass().getClassLoader());
        setRepositoryMethodMetadata(metadataProxy);
    }

    @Override
    public List<T> findAllBy(Specification<T> spec) {
        return super.findAll(spec);
    }

    @Override
    public Slice<T> findAllBy(@Nullable Specification<T> spec, Pageable pageable) {
        // This returns a Slice without issuing a count query, unlike findAllPageBy.
        return findAllSlice(spec, pageable);
    }

    @Override
    public Page<T> findAllPageBy(Specification<T> spec, Pageable pageable) {
        // This delegates to SimpleJpaRepository, which also runs a count query for the page total.
        return findAll(spec, pageable);
    }

    @Override
    public Optional<T> findOneBy(Specification<T> spec) {
        return super.findOne(spec);
    }

    @Override
    public long countBy(Specification<T> spec) {
        return super.count(spec);
    }

    /**
     * Create a specification to find an entity by its ID.
     *
     * @param id of the entity
     * @return a Specification for finding the entity by ID
     */
    protected Specification<T> byId(Long id) {
        // The id attribute name comes from entity information, so it does not have to be "id". The
        // intersection cast makes the lambda serializable.
        return (Specification<T> & Serializable) (root, query, criteriaBuilder)
                -> criteriaBuilder.equal(root.get(entityInformation.getIdAttribute().getName()), id);
    }

    /**
     * Create a specification to find entities by a list of IDs.
     *
     * @param ids a list of entity IDs
     * @return a Specification for finding entities by IDs
     */
    protected Specification<T> byIds(List<Long> ids) {
        // The id list is bound as given into an IN clause, and its size is not bounded here.
        return (Specification<T> & Serializable) (root, query, criteriaBuilder)
                -> root.get(entityInformation.getIdAttribute().getName()).in(ids);
    }

    /**
     * Slice-based pagination that fetches {@code size + 1} rows to determine whether a next
     * page exists — avoids a separate {@code COUNT(*)} query.
     * <p>
     * For unpaged requests, returns all matching results in a single {@link SliceImpl}.
     */
    protected Slice<T> findAllSlice(@Nullable Specification<T> spec, Pageable pageable) {
        // A null specification is replaced by an unrestricted one, so all rows match. getQuery
        // applies the pageable's sort.
        TypedQuery<T> query = getQuery(spec == null ? Specification.unrestricted() : spec, pageable);

        if (pageable.isUnpaged()) {
            // An unpaged request returns every matching row, and hasNext is always false.
            return new SliceImpl<>(query.getResultList(), pageable, false);
        }

        final int pageSize = pageable.getPageSize();
        // toIntExact throws ArithmeticException when the offset exceeds the int range.
        query.setFirstResult(Math.toIntExact(pageable.getOffset()));
        // One extra row probes for a next page: size 20 asks for 21 rows. addExact throws rather
        // than wrapping when size is Integer.MAX_VALUE.
        query.setMaxResults(Math.addExact(pageSize, 1));

        List<T> result = query.getResultList();
        final boolean hasNext = result.size() > pageSize;
        if (hasNext) {
            // This drops the probe row, so 21 rows returned gives hasNext true and the first 20 as
            // content. The sublist is a view of the fetched list.
            result = result.subList(0, pageSize);
        }

        return new SliceImpl<>(result, pageable, hasNext);
    }

}
