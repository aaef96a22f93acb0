package ch.horizon.finance.repository.plan;

import ch.horizon.core.data.base.repository.BaseRepositoryJpaSpec;
import ch.horizon.finance.model.plan.FinancialGoal;

import jakarta.persistence.EntityManager;

/**
 * The FinancialGoalJpaRepositoryImpl is the implementation of the JPA repository interface
 * for managing {@link FinancialGoal} entities. It extends the base repository implementation
 * to provide specific data access operations related to financial goals.
 *
 */
public class FinancialGoalJpaRepositoryImpl extends BaseRepositoryJpaSpec<FinancialGoal> implements FinancialGoalJpaRepository {

    /**
     * Binds the inherited repository operations to the FinancialGoal entity class and the injected
     * entity manager.
     */
    public FinancialGoalJpaRepositoryImpl(EntityManager em) {
        super(FinancialGoal.class, em);
    }
}
