/*
 * Builds the criteria predicate for Feature searches by adding equality checks on appId and
 * featureKey to the inherited base predicate. Each check is added only when the search supplies
 * that value.
 */
package ch.horizon.subscription.specification;

import ch.horizon.core.data.base.specification.BaseSpecifications;
import ch.horizon.subscription.domain.FeatureSearch;
import ch.horizon.subscription.model.Feature;
import ch.horizon.subscription.model.Feature_;

import jakarta.persistence.criteria.Predicate;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Component;

/**
 * Specification for feature searches.
 */
@Component
public class FeatureSpecifications extends BaseSpecifications<Feature, FeatureSearch> {

    @Override
    public Specification<Feature> findByCriteria(FeatureSearch search) {
        return (root, query, cb) -> {
            // The list is built inside the lambda, so it is filled fresh each time the
            // specification is turned into a predicate.
            final List<Predicate> predicates = new ArrayList<>();

            // Base criteria from the superclass
            predicates.add(super.findByCriteria(search).toPredicate(root, query, cb));

            // Filter by appId
            search.getAppId().ifPresent(appId ->
                predicates.add(cb.equal(root.get(Feature_.appId), appId))
            );

            // Filter by featureKey
            search.getFeatureKey().ifPresent(featureKey ->
                predicates.add(cb.equal(root.get(Feature_.featureKey), featureKey))
            );

            // All collected predicates are ANDed together; with neither optional value set, the
            // result is just the base predicate.
            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }
}
