package ch.horizon.partner.repository;

import ch.horizon.core.data.base.repository.BaseRepositoryJpaSpec;
import ch.horizon.partner.model.Contact;

import jakarta.persistence.EntityManager;

/**
 * Implementation of Jpa Specification (JPA query specification) for the database operations on a contact
 */
public class ContactJpaRepositoryImpl extends BaseRepositoryJpaSpec<Contact> implements ContactJpaRepository {

    /**
     * Constructor for ContactJpaRepositoryImpl that passes the Contact class and EntityManager to the base implementation
     *
     * @param em Entity manager class
     */
    public ContactJpaRepositoryImpl(EntityManager em) {
        // Passes Contact so the inherited query methods target the contact entity; no custom
        // queries are added here.
        super(Contact.class, em);
    }

}
