/*
 * Builds the customer search specification. It keeps the predicate the base BaseSpecifications
 * produces for the same search and, when a free-text filter is present, adds a case-insensitive
 * LIKE on first or last name. All predicates are combined with AND.
 */
package ch.horizon.customer.specification;

import ch.horizon.core.data.base.specification.BaseSpecifications;
import ch.horizon.customer.domain.CustomerSearch;
import ch.horizon.customer.model.Customer;
import ch.horizon.customer.model.Customer_;

import jakarta.persistence.criteria.Predicate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

@Service
public class CustomerSpecifications extends BaseSpecifications<Customer, CustomerSearch> {

    @Override
    public Specification<Customer> findByCriteria(final CustomerSearch search) {
        // The intersection cast makes the lambda itself Serializable as well as a Specification.
        return (Specification<Customer> & Serializable)
                (root, query, cb) -> {
                    final List<Predicate> predicates = new ArrayList<>();
                    // The base predicate is rebuilt inside the lambda each time the specification
                    // is turned into a predicate, using the same root, query and builder.
                    predicates.add(super.findByCriteria(search).toPredicate(root, query, cb));

                    if (search.getFilter().isPresent()) {
                        // The pattern is lowercased to match the lowered columns, so a filter
                        // written as Anna also finds stored anna.
                        String filterPattern =
                                getFilterPatternLike(search.getFilter().get()).toLowerCase();
                        // OR means a customer matches when either name matches the pattern, even
                        // if the other does not.
                        Predicate searchPredicate =
                                cb.or(
                                        cb.like(
                                                cb.lower(root.get(Customer_.firstName)),
                                                filterPattern),
                                        cb.like(
                                                cb.lower(root.get(Customer_.lastName)),
                                                filterPattern));
                        predicates.add(searchPredicate);
                    }

                    // Without a filter this is an AND over the base predicate alone.
                    return cb.and(predicates.toArray(new Predicate[0]));
                };
    }
}
