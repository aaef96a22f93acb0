/*
 * Repository bean for budgets that only binds the shared base query support to the Budget entity.
 */
package ch.horizon.finance.repository.budget;

import ch.horizon.core.data.base.repository.BaseRepositoryJpaSpec;
import ch.horizon.finance.model.budget.Budget;

import jakarta.persistence.EntityManager;

import org.springframework.stereotype.Repository;

/**
 * JPA repository for {@link Budget}.
 *
 * @see BaseRepositoryJpaSpec
 */
@Repository
public class BudgetJpaRepositoryImpl
        extends BaseRepositoryJpaSpec<Budget>
        implements BudgetJpaRepository {

    /**
     * The entity class and the injected EntityManager are handed to the base class constructor.
     */
    public BudgetJpaRepositoryImpl(EntityManager entityManager) {
        super(Budget.class, entityManager);
    }
}
