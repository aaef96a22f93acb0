/*
 * Maps a tenant-owned contact person with names, email and an optional company link that holds the
 * foreign key; the company is loaded lazily, on first access, unless a query fetches it.
 */
package ch.horizon.partner.model;

import ch.horizon.core.data.base.model.BaseEntityAuditSecurity;
import ch.horizon.user.model.User;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A contact person of a tenant, optionally working for a company.
 */
@Getter
@Setter
@Entity
@Table(name = "contact")
public class Contact extends BaseEntityAuditSecurity<User> {

    private String firstName;
    private String lastName;
    private String email;

    /**
     * Null when the contact belongs to no company.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "company_id")
    private Company company;

    public String getLabel() {
        // A missing first or last name appears as the text null.
        return firstName + " " + lastName;
    }
}
