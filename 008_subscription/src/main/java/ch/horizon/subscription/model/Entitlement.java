package ch.horizon.subscription.model;

/**
 * Common contract for entitlement values. Implemented by {@link PlanEntitlement}.
 */
public interface Entitlement {

    Feature getFeature();

    void setFeature(Feature feature);

    /**
     * The value is kept as text whatever the feature's type.
     */
    String getValue();

    void setValue(String value);

    Integer getSortOrder();

    void setSortOrder(Integer sortOrder);

    boolean isSeedManaged();

    void setSeedManaged(boolean seedManaged);
}
