/*
 * JPA static metamodel for Company: the string constants name the attributes for string-based
 * criteria paths, and the persistence provider fills the static attribute fields at startup for
 * type-safe queries such as the lookup by tenant and name.
 */
package ch.horizon.partner.model;

import ch.horizon.core.data.base.model.BaseEntityAuditSecurity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * This class describes the search meta model for Company
 */
@StaticMetamodel(Company.class)
public abstract class Company_ extends BaseEntityAuditSecurity_ {
    public static final String NAME = "name";
    public static final String EMPLOYEES = "employees";
    public static final String EMPLOYEE_COUNT = "employeeCount";

    public static volatile EntityType<Company> class_;
    public static volatile SingularAttribute<Company, String> name;
    public static volatile ListAttribute<Company, Contact> employees;
    public static volatile SingularAttribute<Company, Integer> employeeCount;
}
