/*
 * Kinds of feature, persisted by name in the Feature type column.
 */
package ch.horizon.subscription.model;

public enum FeatureType {
    BOOLEAN, NUMERIC
}
