/*
 * Static JPA metamodel of Contact: string constants for the attribute names, and typed attribute
 * handles that criteria queries use to build type-checked paths, including the company link.
 */
package ch.horizon.partner.model;

import ch.horizon.core.data.base.model.BaseEntityAuditSecurity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * This class describes the search meta model for Contact
 */
@StaticMetamodel(Contact.class)
public abstract class Contact_ extends BaseEntityAuditSecurity_ {
    /**
     * These strings name Contact attributes for string-based paths and must match the entity field
     * names.
     */
    public static final String FIRST_NAME = "firstName";
    public static final String LAST_NAME = "lastName";
    public static final String EMAIL = "email";
    /**
     * The name of the to-one company attribute, usable for joins and fetches by string.
     */
    public static final String COMPANY = "company";

    /**
     * The JPA provider fills these static fields; they stay null until it does.
     */
    public static volatile EntityType<Contact> class_;
    public static volatile SingularAttribute<Contact, String> firstName;
    public static volatile SingularAttribute<Contact, String> lastName;
    public static volatile SingularAttribute<Contact, String> email;
    /**
     * Typed to Company, so paths through it reach the linked company's attributes.
     */
    public static volatile SingularAttribute<Contact, Company> company;
}
