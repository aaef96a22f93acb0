/*
 * Builds the JPA criteria query used to search contacts. It combines the inherited base criteria
 * with an optional case-insensitive text match on first or last name and an optional company id
 * match. It can also load each contact's company eagerly. All conditions are ANDed into one
 * predicate.
 */
package ch.horizon.partner.specification;

import ch.horizon.core.data.base.specification.BaseSpecifications;
import ch.horizon.partner.domain.ContactSearch;
import ch.horizon.partner.model.Contact;
import ch.horizon.partner.model.Contact_;

import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

@Service
public class ContactSpecifications extends BaseSpecifications<Contact, ContactSearch> {

    @Override
    public Specification<Contact> findByCriteria(final ContactSearch search) {

        // The intersection cast makes the lambda serializable as well as a Specification.
        return (Specification<Contact> & Serializable)(root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            // The base class's criteria are built against the same root and query, so they
            // constrain the result alongside the filters below.
            predicates.add(super.findByCriteria(search).toPredicate(root, query, cb));

            search.getFilter().ifPresent(filterValue -> {
                if (!filterValue.isEmpty()) {                    
                    String filterPattern = getFilterPatternLike(filterValue).toLowerCase();
                    // The same lowercased pattern is tried on both name columns with OR, so text
                    // matching either the first or the last name is enough.
                    Predicate searchPredicate = cb.or(
                        cb.like(cb.lower(root.get(Contact_.firstName)), filterPattern),
                        cb.like(cb.lower(root.get(Contact_.lastName)), filterPattern));
                    predicates.add(searchPredicate);                    
                }
            });

            search.getCompanyId().ifPresent(filterValue -> {
                // The match goes through the company association to its id, so only contacts
                // linked to exactly that company remain.
                Predicate searchPredicate = cb.equal(
                    root.get(Contact_.company)
                        .get(Contact_.id), filterValue);
                predicates.add(searchPredicate);
            });

            // Fetch join only for entity queries, not for count queries
            if (search.getFetchCompany().orElse(false) && query.getResultType().equals(Contact.class)) {
                // A LEFT fetch keeps contacts that have no company, and it loads the company in
                // the same query. A count query selects a number rather than Contact, and a fetch
                // join there would have no selected entity to attach to.
                root.fetch(Contact_.company, JoinType.LEFT);
            }

            // The predicate list always holds at least the base predicate, so the AND is never
            // empty.
            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }
}
