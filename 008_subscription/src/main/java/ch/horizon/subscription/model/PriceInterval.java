/*
 * Billing intervals a plan price can use: monthly or yearly.
 */
package ch.horizon.subscription.model;

public enum PriceInterval {
    MONTHLY, YEARLY
}
