/*
 * Single injectable repository combining entity operations with the custom DTO queries.
 */
package ch.horizon.customer.repository;

public interface CustomerRepository extends CustomerJpaRepository, CustomerDtoRepository {}
