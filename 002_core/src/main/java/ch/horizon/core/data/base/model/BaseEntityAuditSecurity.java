/*
 * Mapped superclass that adds a tenant id column and two lazily loaded audit-user associations to
 * the audited base entity. Subclasses fix the user type U, and plain getters and setters expose
 * all three fields.
 */
package ch.horizon.core.data.base.model;

import jakarta.persistence.Column;
import jakarta.persistence.FetchType;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.MappedSuperclass;

import org.springframework.data.annotation.CreatedBy;
import org.springframework.data.annotation.LastModifiedBy;

/**
 * Extended base entity with auditing (creation and modification dates and users) and security (tenant) support.
 *
 */
@SuppressWarnings("NullAway.Init")
@MappedSuperclass
public abstract class BaseEntityAuditSecurity<U> extends BaseEntityAudit {

    /**
     * Plain column value, not an association; in this class only setTenantId assigns it.
     */
    @Column(name = "tenant_id")
    private Long tenantId;

    /**
     * Filled from the current auditor when Spring Data auditing is active; lazy fetch loads the
     * user only on first access.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @CreatedBy
    protected U createdUser;

    @ManyToOne(fetch = FetchType.LAZY)
    @LastModifiedBy
    protected U modifiedUser;


    public Long getTenantId() {
        return this.tenantId;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    public U getCreatedUser() {
        return createdUser;
    }

    public void setCreatedUser(U createdUser) {
        this.createdUser = createdUser;
    }

    public U getModifiedUser() {
        return modifiedUser;
    }

    public void setModifiedUser(U modifiedUser) {
        this.modifiedUser = modifiedUser;
    }

}
