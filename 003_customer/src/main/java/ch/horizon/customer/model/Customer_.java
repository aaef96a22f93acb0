/*
 * JPA static metamodel for Customer, whose volatile attribute fields the persistence provider
 * fills at startup so criteria code can name customer columns type-safely. The string constants
 * hold the same attribute names, and inherited attributes such as id come from
 * BaseEntityAuditSecurity_.
 */
package ch.horizon.customer.model;

import ch.horizon.core.data.base.model.BaseEntityAuditSecurity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * Static Metamodel for [Customer].
 */
@StaticMetamodel(Customer.class)
public abstract class Customer_ extends BaseEntityAuditSecurity_ {

    public static volatile EntityType<Customer> class_;
    public static volatile SingularAttribute<Customer, String> customerNumber;
    public static volatile SingularAttribute<Customer, String> firstName;
    public static volatile SingularAttribute<Customer, String> lastName;

    public static final String CUSTOMER_NUMBER = "customerNumber";
    public static final String FIRST_NAME = "firstName";
    public static final String LAST_NAME = "lastName";
}
