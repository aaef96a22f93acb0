/*
 * Implements the Feature lookups by handing Criteria predicates to the base class helpers
 * findOneBy and findAllBy, which match on the entity's appId and featureKey attributes.
 */
package ch.horizon.subscription.repository;

import ch.horizon.core.common.model.AppIdentifier;
import ch.horizon.core.data.base.repository.BaseRepositoryJpaSpec;
import ch.horizon.subscription.model.Feature;

import jakarta.persistence.EntityManager;

import java.util.List;
import java.util.Optional;

public class FeatureJpaRepositoryImpl extends BaseRepositoryJpaSpec<Feature> implements FeatureJpaRepository {

    public FeatureJpaRepositoryImpl(final EntityManager em) {
        super(Feature.class, em);
    }

    @Override
    public Optional<Feature> findByAppIdAndFeatureKey(final AppIdentifier appId, final String featureKey) {
        // The two equalities are joined with AND, so a feature matches only when both its appId
        // and its featureKey equal the arguments.
        return findOneBy((root, query, cb) -> cb.and(
                cb.equal(root.get("appId"), appId),
                cb.equal(root.get("featureKey"), featureKey)
        ));
    }

    @Override
    public List<Feature> findAllByAppId(final AppIdentifier appId) {
        // Filters on appId alone and returns every feature of the application, in whatever order
        // the base helper yields.
        return findAllBy((root, query, cb) -> cb.equal(root.get("appId"), appId));
    }
}
