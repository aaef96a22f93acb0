/*
 * Builds JPA Criteria specifications from a search object. The base version filters only by the
 * optional id, and subclasses override findByCriteria to add entity-specific predicates on top of
 * it.
 */
package ch.horizon.core.data.base.specification;

import ch.horizon.core.data.base.domain.BaseSearch;
import ch.horizon.core.data.base.model.BaseEntity;
import ch.horizon.core.data.base.util.SQLHelper;

import jakarta.persistence.criteria.Predicate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.springframework.data.jpa.domain.Specification;

public abstract class BaseSpecifications<Entity extends BaseEntity, Search extends BaseSearch> {

    public Specification<Entity> findByCriteria(final Search search) {

        // The predicate is built lazily each time the query runs, and the intersection cast makes
        // the lambda serializable.
        return (Specification<Entity> & Serializable) (root, query, criteriaBuilder) -> {
            final List<Predicate> predicates = new ArrayList<>();

            search.getId().ifPresent(id -> predicates.add(criteriaBuilder.equal(root.get("id"), id)));

            // With no id present the array is empty and and() yields an always-true conjunction,
            // which matches all rows. For example, an id of 5 gives id = 5.
            return criteriaBuilder.and(predicates.toArray(new Predicate[0]));
        };
    }

    protected String getFilterPatternLike(final String filterValue) {
        return SQLHelper.likeParam(filterValue);
    }

}
