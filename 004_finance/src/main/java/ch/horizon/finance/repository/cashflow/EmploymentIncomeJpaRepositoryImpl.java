/*
 * Repository bean for employment incomes that only binds the shared base query support to the
 * EmploymentIncome entity.
 */
package ch.horizon.finance.repository.cashflow;

import ch.horizon.core.data.base.repository.BaseRepositoryJpaSpec;
import ch.horizon.finance.model.cashflow.EmploymentIncome;

import jakarta.persistence.EntityManager;

import org.springframework.stereotype.Repository;

/**
 * JPA repository for {@link EmploymentIncome}.
 *
 * @see BaseRepositoryJpaSpec
 */
@Repository
public class EmploymentIncomeJpaRepositoryImpl
        extends BaseRepositoryJpaSpec<EmploymentIncome>
        implements EmploymentIncomeJpaRepository {

    /**
     * Spring supplies the EntityManager through this single constructor, and it is passed on to
     * the base class.
     */
    public EmploymentIncomeJpaRepositoryImpl(EntityManager em) {
        super(EmploymentIncome.class, em);
    }
}
