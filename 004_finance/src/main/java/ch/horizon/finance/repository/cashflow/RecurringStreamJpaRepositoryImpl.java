/*
 * Repository bean for recurring streams that only binds the shared base query support to the
 * RecurringStream entity.
 */
package ch.horizon.finance.repository.cashflow;

import ch.horizon.core.data.base.repository.BaseRepositoryJpaSpec;
import ch.horizon.finance.model.cashflow.RecurringStream;

import jakarta.persistence.EntityManager;

import org.springframework.stereotype.Repository;

/**
 * JPA repository for {@link RecurringStream}.
 *
 * @see BaseRepositoryJpaSpec
 */
@Repository
public class RecurringStreamJpaRepositoryImpl
        extends BaseRepositoryJpaSpec<RecurringStream>
        implements RecurringStreamJpaRepository {

    /**
     * Spring supplies the EntityManager through this single constructor, and it is passed on to
     * the base class.
     */
    public RecurringStreamJpaRepositoryImpl(EntityManager em) {
        super(RecurringStream.class, em);
    }
}
