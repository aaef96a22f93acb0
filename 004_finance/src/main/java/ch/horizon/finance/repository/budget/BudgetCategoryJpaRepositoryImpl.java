/*
 * Repository bean for budget categories that reuses the shared base query support and adds a
 * locking read, which builds a query from a specification and page request and write-locks the
 * rows it returns.
 */
package ch.horizon.finance.repository.budget;

import ch.horizon.core.data.base.repository.BaseRepositoryJpaSpec;
import ch.horizon.finance.model.budget.BudgetCategory;

import jakarta.persistence.EntityManager;
import jakarta.persistence.LockModeType;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Repository;

/**
 * JPA repository for {@link BudgetCategory}.
 *
 * @see BaseRepositoryJpaSpec
 */
@Repository
public class BudgetCategoryJpaRepositoryImpl
        extends BaseRepositoryJpaSpec<BudgetCategory>
        implements BudgetCategoryJpaRepository {

    /**
     * Spring injects the EntityManager through this single constructor.
     */
    public BudgetCategoryJpaRepositoryImpl(EntityManager entityManager) {
        super(BudgetCategory.class, entityManager);
    }

    @Override
    public List<BudgetCategory> findAllLockedBy(Specification<BudgetCategory> specification, Pageable pageable) {
        // JPA requires an active transaction for a pessimistic write lock, and rows are capped at
        // the page size, so a size of 20 locks at most 20 rows.
        return getQuery(specification, pageable)
                .setLockMode(LockModeType.PESSIMISTIC_WRITE)
                .setMaxResults(pageable.getPageSize())
                .getResultList();
    }
}
