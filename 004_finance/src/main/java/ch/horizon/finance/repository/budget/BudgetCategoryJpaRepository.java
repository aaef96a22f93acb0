package ch.horizon.finance.repository.budget;

import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.finance.model.budget.BudgetCategory;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;

/**
 * JPA repository interface for {@link BudgetCategory}
 *
 * @see BaseRepository
 * @see BudgetCategoryJpaRepositoryImpl
 */
public interface BudgetCategoryJpaRepository extends BaseRepository<BudgetCategory> {

    /**
     * Find all BudgetCategories with lock mode PESSIMISTIC_WRITE
     *
     * @param specification Specification
     * @param pageable Pageable
     * @return List of BudgetCategories
     */
    List<BudgetCategory> findAllLockedBy(Specification<BudgetCategory> specification, Pageable pageable);
}
