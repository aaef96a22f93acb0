package ch.horizon.core.common;

/**
 * Product identity for Horizon-based applications.
 */
public interface ProductIdentity {

    /**
     * Returns the product display title (e.g. "FinFlow", "Horizon Portal").
     *
     * @return product title
     */
    String getAppTitle();
}
