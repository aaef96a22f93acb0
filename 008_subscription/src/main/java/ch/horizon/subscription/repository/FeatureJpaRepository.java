/*
 * Declares Feature lookups scoped to one application: a single feature by app and feature key,
 * returned as an Optional, or every feature of an app as a list.
 */
package ch.horizon.subscription.repository;

import ch.horizon.core.common.model.AppIdentifier;
import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.subscription.model.Feature;

import java.util.List;
import java.util.Optional;

public interface FeatureJpaRepository extends BaseRepository<Feature> {

    Optional<Feature> findByAppIdAndFeatureKey(AppIdentifier appId, String featureKey);

    List<Feature> findAllByAppId(AppIdentifier appId);
}
