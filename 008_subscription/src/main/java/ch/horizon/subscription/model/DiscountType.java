/*
 * Kinds of discount, stored by name in the discount_type column.
 */
package ch.horizon.subscription.model;

public enum DiscountType {
    PERCENTAGE, FIXED_AMOUNT
}
