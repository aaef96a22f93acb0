/*
 * Repository bean for budget items that adds nothing beyond the shared base query support, bound
 * to the BudgetItem entity.
 */
package ch.horizon.finance.repository.budget;

import ch.horizon.core.data.base.repository.BaseRepositoryJpaSpec;
import ch.horizon.finance.model.budget.BudgetItem;

import jakarta.persistence.EntityManager;

import org.springframework.stereotype.Repository;

/**
 * JPA repository for {@link BudgetItem}.
 *
 * @see BaseRepositoryJpaSpec
 */
@Repository
public class BudgetItemJpaRepositoryImpl
        extends BaseRepositoryJpaSpec<BudgetItem>
        implements BudgetItemJpaRepository {

    /**
     * Spring injects the EntityManager through this single constructor.
     */
    public BudgetItemJpaRepositoryImpl(EntityManager entityManager) {
        super(BudgetItem.class, entityManager);
    }
}
