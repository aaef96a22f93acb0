/*
 * Adds creation and modification timestamps to every entity mapped from this superclass. The
 * auditing listener registered on the class fills them when the entity is saved, and the setters
 * let other code overwrite them afterwards.
 */
package ch.horizon.core.data.base.model;

import jakarta.persistence.EntityListeners;
import jakarta.persistence.MappedSuperclass;

import java.time.LocalDateTime;

import org.springframework.data.annotation.CreatedDate;
import org.springframework.data.annotation.LastModifiedDate;
import org.springframework.data.jpa.domain.support.AuditingEntityListener;

/**
 * Base entity with creation and modification dates, filled by Spring Data auditing.
 * <p>
 * The creation date stays updatable: sample data is marked by rewriting it after the insert.
 */
@MappedSuperclass
@EntityListeners(AuditingEntityListener.class)
public abstract class BaseEntityAudit extends AbstractBaseEntity {

    /**
     * Set once by the listener when the entity is first persisted.
     */
    @CreatedDate
    private LocalDateTime createdDate;

    /**
     * Refreshed by the listener on each update, so a value written through setModifiedDate is
     * replaced when the entity is saved again.
     */
    @LastModifiedDate
    private LocalDateTime modifiedDate;

    public LocalDateTime getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(LocalDateTime createdDate) {
        this.createdDate = createdDate;
    }

    public LocalDateTime getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(LocalDateTime modifiedDate) {
        this.modifiedDate = modifiedDate;
    }
}
