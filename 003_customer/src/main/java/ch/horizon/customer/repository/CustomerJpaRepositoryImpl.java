/*
 * Binds the generic BaseRepositoryJpaSpec to Customer by passing its class and the EntityManager
 * to the superclass constructor, so inherited queries target the customer entity.
 */
package ch.horizon.customer.repository;

import ch.horizon.core.data.base.repository.BaseRepositoryJpaSpec;
import ch.horizon.customer.model.Customer;

import jakarta.persistence.EntityManager;

public class CustomerJpaRepositoryImpl extends BaseRepositoryJpaSpec<Customer>
        implements CustomerJpaRepository {

    public CustomerJpaRepositoryImpl(EntityManager em) {
        super(Customer.class, em);
    }
}
