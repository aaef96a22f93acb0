/*
 * Maps the customer table: a number and names on top of the inherited audit and tenant columns,
 * with accessors generated by Lombok. The label used for display is the customer number alone.
 */
package ch.horizon.customer.model;

import ch.horizon.core.data.base.model.BaseEntityAuditSecurity;
import ch.horizon.user.model.User;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A customer of a tenant, known by number and name.
 */
@Getter
@Setter
@Entity
@Table(name = "customer")
public class Customer extends BaseEntityAuditSecurity<User> {

    private String customerNumber;
    private String firstName;
    private String lastName;

    /**
     * The customer number is the label, as in CustomerListDto.
     */
    public String getLabel() {
        return customerNumber;
    }
}
