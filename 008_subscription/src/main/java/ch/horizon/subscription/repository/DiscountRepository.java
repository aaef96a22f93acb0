/*
 * Exposes the Discount repository under another interface name and inherits every operation
 * unchanged.
 */
package ch.horizon.subscription.repository;

public interface DiscountRepository extends DiscountJpaRepository {
}
