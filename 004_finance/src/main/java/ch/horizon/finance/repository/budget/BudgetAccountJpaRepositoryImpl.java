package ch.horizon.finance.repository.budget;

import ch.horizon.core.data.base.repository.BaseRepositoryJpaSpec;
import ch.horizon.finance.model.budget.BudgetAccount;
import ch.horizon.finance.model.budget.BudgetAccount_;

import jakarta.persistence.EntityManager;
import jakarta.persistence.LockModeType;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.Root;

import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Repository;

/**
 * JPA repository for {@link BudgetAccount}.
 *
 * @see BaseRepositoryJpaSpec
 */
@Repository
public class BudgetAccountJpaRepositoryImpl
        extends BaseRepositoryJpaSpec<BudgetAccount>
        implements BudgetAccountJpaRepository {

    public BudgetAccountJpaRepositoryImpl(EntityManager entityManager) {
        super(BudgetAccount.class, entityManager);
    }

    @Override
    public Set<String> findExistingSuggestionNames(Specification<BudgetAccount> specification, Set<String> names) {
        if (names.isEmpty()) {
            return Set.of();
        }
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<String> query = cb.createQuery(String.class);
        Root<BudgetAccount> account = query.from(BudgetAccount.class);
        // Turn every whitespace variant (tab, newline, carriage return, form feed, vertical tab)
        // into a single space, then collapse repeated spaces so names with the same words
        // but different spacing compare equal.
        Expression<String> normalized = account.get(BudgetAccount_.name);
        for (String whitespace : List.of("\t", "\n", "\r", "\f", "\u000B")) {
            normalized = cb.function("replace", String.class,
                    normalized, cb.literal(whitespace), cb.literal(" "));
        }
        // Each pass halves runs of spaces, so seven passes collapse runs of up to 128 spaces.
        for (int pass = 0; pass < 7; pass++) {
            normalized = cb.function("replace", String.class,
                    normalized, cb.literal("  "), cb.literal(" "));
        }
        normalized = cb.lower(cb.trim(normalized));
        query.select(normalized)
                .distinct(true)
                .where(cb.and(
                        specification.toPredicate(account, query, cb),
                        normalized.in(names)
                ));
        return Set.copyOf(em.createQuery(query)
                .setMaxResults(names.size())
                .getResultList());
    }

    @Override
    public List<BudgetAccount> findAllLockedBy(Specification<BudgetAccount> specification, Pageable pageable) {
        return getQuery(specification, pageable)
                .setLockMode(LockModeType.PESSIMISTIC_WRITE)
                .setMaxResults(pageable.getPageSize())
                .getResultList();
    }
}
