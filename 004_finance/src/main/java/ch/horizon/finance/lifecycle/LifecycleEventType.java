/*
 * Kinds of scheduled event: retirement, liquidation and real-estate sale.
 */
package ch.horizon.finance.lifecycle;

public enum LifecycleEventType {
    RETIREMENT,

    LIQUIDATION,

    REAL_ESTATE_SALE
}
