/*
 * Maps a tenant-owned company with a name and its contacts. The contact list is the inverse side
 * of the link, and a database formula supplies the number of linked contacts whenever the entity
 * loads.
 */
package ch.horizon.partner.model;

import ch.horizon.core.data.base.model.BaseEntityAuditSecurity;
import ch.horizon.user.model.User;

import jakarta.persistence.Entity;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.Formula;

/**
 * A company of a tenant. Its contacts own the link (company_id).
 */
@Entity
@Table(name = "company")
public class Company extends BaseEntityAuditSecurity<User> {

    @Getter
    @Setter
    private String name;

    /**
     * Changing only this list writes nothing; a contact is linked through its own company field.
     */
    @OneToMany(mappedBy = "company")
    private List<Contact> employees = new ArrayList<>();

    /**
     * Read-only count of the contacts linked to this company.
     */
    @Formula("(SELECT COUNT(*) FROM contact c WHERE c.company_id = id)")
    private Integer employeeCount;

    public String getLabel() {
        return name;
    }
}
