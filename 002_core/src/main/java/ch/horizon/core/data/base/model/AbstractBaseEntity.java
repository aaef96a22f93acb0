/*
 * Gives every entity a database-generated id and a version column, with equality by entity class
 * and id.
 */
package ch.horizon.core.data.base.model;

import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.Version;

import org.hibernate.Hibernate;

/**
 * Root of every entity: the generated id and the optimistic-locking version.
 * <p>
 * The version is 0 after the insert and grows by one with every update. Two instances are equal when
 * they are of the same entity class and have the same id, so entities loaded in different sessions
 * work as map keys.
 */
@MappedSuperclass
public abstract class AbstractBaseEntity implements BaseEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Version
    private int version;

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    @Override
    public boolean equals(Object other) {
        // An entity without an id equals only itself. Hibernate.getClass looks through proxies, so
        // a proxy and a loaded instance with the same id are equal.
        return this == other || other instanceof AbstractBaseEntity entity && getId() != null
                && getId().equals(entity.getId()) && Hibernate.getClass(this) == Hibernate.getClass(entity);
    }

    @Override
    public int hashCode() {
        // Uses only the class, so the hash does not change when the insert assigns the id, and an
        // entity stays findable in a hash set.
        return Hibernate.getClass(this).hashCode();
    }
}
