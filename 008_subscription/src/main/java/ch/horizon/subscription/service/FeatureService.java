/*
 * An entity service for features that adds two guarded lookups by app and cleans a feature before
 * saving. The repository and specifications reach the shared base through the two overrides at the
 * end.
 */
package ch.horizon.subscription.service;

import ch.horizon.core.common.model.AppIdentifier;
import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.core.data.base.service.BaseEntityService;
import ch.horizon.core.data.base.specification.BaseSpecifications;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.subscription.domain.FeatureSearch;
import ch.horizon.subscription.model.Feature;
import ch.horizon.subscription.model.FeatureType;
import ch.horizon.subscription.repository.FeatureRepository;
import ch.horizon.subscription.specification.FeatureSpecifications;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
@Transactional
public class FeatureService extends BaseEntityService<Feature, FeatureSearch> {

    private final FeatureRepository featureRepository;
    private final FeatureSpecifications featureSpecifications;

    @Override
    public void saveEntity(Feature feature) {
        // Called before the feature is changed or saved.
        DemoAccess.checkWriteAllowed();
        // A unit key is kept only for NUMERIC features. A null type counts as non-numeric, because
        // NUMERIC.equals(null) is false. A null feature skips this step and goes to the base save
        // unchanged.
        if (feature != null && !FeatureType.NUMERIC.equals(feature.getType())) {
            feature.setUnitKey(null);
        }
        super.saveEntity(feature);
    }

    @Transactional(readOnly = true)
    public Optional<Feature> findByAppIdAndFeatureKey(AppIdentifier appId, String featureKey) {
        // Missing arguments return empty without querying.
        if (appId == null || featureKey == null) {
            return Optional.empty();
        }
        // Both filters go into one FeatureSearch, which the inherited findOneBy resolves.
        FeatureSearch search = new FeatureSearch();
        search.setAppId(appId);
        search.setFeatureKey(featureKey);
        return findOneBy(search);
    }

    @Transactional(readOnly = true)
    public List<Feature> findAllByAppId(AppIdentifier appId) {
        // A null app returns an immutable empty list without querying.
        if (appId == null) {
            return List.of();
        }
        FeatureSearch search = new FeatureSearch();
        search.setAppId(appId);
        return findAllEntities(search);
    }

    @Override
    protected BaseRepository<Feature> getBaseRepository() {
        return featureRepository;
    }

    @Override
    protected BaseSpecifications<Feature, FeatureSearch> getBaseSpecifications() {
        return featureSpecifications;
    }
}
