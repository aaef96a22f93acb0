package ch.horizon.finance.repository.budget;

import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.finance.model.budget.BudgetAccount;

import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;

/**
 * JPA repository interface for {@link BudgetAccount}
 *
 * @see BaseRepository
 * @see BudgetAccountJpaRepositoryImpl
 */
public interface BudgetAccountJpaRepository extends BaseRepository<BudgetAccount> {

    /**
     * Returns which of the given account names already exist as {@link BudgetAccount}
     * records matching the specification.
     * <p>
     * Stored account names are normalized before comparison: whitespace runs are
     * collapsed to a single space, surrounding whitespace is trimmed and the result
     * is lower-cased.
     * </p>
     *
     * @param specification Specification
     * @param names desired account names
     * @return set of the subset of the given names that already exist as accounts
     */
    Set<String> findExistingSuggestionNames(Specification<BudgetAccount> specification, Set<String> names);

    /**
     * Find all BudgetAccounts with lock mode PESSIMISTIC_WRITE
     *
     * @param specification Specification
     * @param pageable Pageable
     * @return List of BudgetAccounts
     */
    List<BudgetAccount> findAllLockedBy(Specification<BudgetAccount> specification, Pageable pageable);
}
