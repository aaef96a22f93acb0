/*
 * Builds display labels for subscription entities by passing translation keys to a caller-supplied
 * translator and keeping the stored label whenever a key does not resolve. The plan and feature
 * helpers each handle one entity, and localizedEntityLabel picks a format by entity type and
 * composes those helpers, so plan and feature names are translated the same way wherever they
 * appear.
 */
package ch.horizon.ui.subscription.util;

import ch.horizon.core.data.base.model.BaseEntity;
import ch.horizon.subscription.model.Feature;
import ch.horizon.subscription.model.PlanEntitlement;
import ch.horizon.subscription.model.Subscription;
import ch.horizon.subscription.model.SubscriptionPlan;
import ch.horizon.subscription.model.TenantEntitlement;

import java.util.Locale;
import java.util.Objects;
import java.util.function.Function;

public final class SubscriptionLabelResolver {

    private static final String FEATURE_LABEL_PREFIX = "feature.label.";

    private SubscriptionLabelResolver() {
    }

    public static String localizedPlanLabel(SubscriptionPlan plan, Function<String, String> translator) {
        String fallback = Objects.toString(plan.getLabel(), "");
        String nameKey = plan.getNameKey();
        if (nameKey == null || nameKey.isBlank()) {
            return fallback;
        }

        String translatedName = translator.apply(nameKey);
        // The translation replaces the key only when the stored label ends with it: a label "Basic
        // - plan.basic" with key "plan.basic" translated to "Basis" becomes "Basic - Basis", while
        // a label not ending in the key is returned as it is.
        if (isResolved(nameKey, translatedName) && fallback.endsWith(nameKey)) {
            return fallback.substring(0, fallback.length() - nameKey.length()) + translatedName;
        }
        return fallback;
    }

    public static String localizedFeatureLabel(Feature feature, Function<String, String> translator) {
        String fallback = feature.getLabel();
        String featureKey = feature.getFeatureKey();
        if (featureKey == null || featureKey.isBlank()) {
            return fallback;
        }

        // The key is the prefix plus the lower-cased feature key, so "MAX_USERS" looks up
        // "feature.label.max_users"; Locale.ROOT keeps this lowercasing independent of the user's
        // locale.
        String translationKey = FEATURE_LABEL_PREFIX + featureKey.toLowerCase(Locale.ROOT);
        String translatedLabel = translator.apply(translationKey);
        return isResolved(translationKey, translatedLabel) ? translatedLabel : fallback;
    }

    public static String localizedEntityLabel(BaseEntity entity, Function<String, String> translator) {
        // A null entity or one without an id gives an empty string. The type checks below run in
        // order, and an entitlement or subscription missing a referenced part falls through to the
        // generic stored label at the end.
        if (entity == null || entity.getId() == null) {
            return "";
        }

        if (entity instanceof SubscriptionPlan plan) {
            return localizedPlanLabel(plan, translator);
        }

        if (entity instanceof PlanEntitlement entitlement
                && entitlement.getPlan() != null
                && entitlement.getFeature() != null) {
            return localizedPlanLabel(entitlement.getPlan(), translator)
                    + " - "
                    + localizedFeatureLabel(entitlement.getFeature(), translator)
                    + ": "
                    + entitlement.getValue();
        }

        if (entity instanceof TenantEntitlement tenantEntitlement
                && tenantEntitlement.getTenant() != null
                && tenantEntitlement.getFeature() != null) {
            return tenantEntitlement.getTenant().getLabel()
                    + " - "
                    + localizedFeatureLabel(tenantEntitlement.getFeature(), translator)
                    + ": "
                    + tenantEntitlement.getValue();
        }

        if (entity instanceof Subscription subscription
                && subscription.getTenant() != null
                && subscription.getPlanPrice() != null
                && subscription.getPlanPrice().getPlan() != null) {
            String status = Objects.toString(subscription.getStatus());
            if (subscription.getStatus() != null) {
                // A status printing as ACTIVE is looked up as subscription.view.status.active, and
                // the raw status text is kept when that key has no translation.
                String key = "subscription.view.status." + status.toLowerCase(Locale.ROOT);
                String translatedStatus = translator.apply(key);
                status = isResolved(key, translatedStatus) ? translatedStatus : status;
            }
            return subscription.getTenant().getLabel()
                    + " - "
                    + localizedPlanLabel(subscription.getPlanPrice().getPlan(), translator)
                    + " ("
                    + status
                    + ")";
        }

        return Objects.toString(entity.getLabel(), "");
    }

    /**
     * A translator result that is null, blank or identical to the key counts as no translation for
     * that key.
     */
    private static boolean isResolved(String key, String value) {
        return value != null && !value.isBlank() && !key.equals(value);
    }
}
