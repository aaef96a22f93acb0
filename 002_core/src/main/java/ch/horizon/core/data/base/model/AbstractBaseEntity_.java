package ch.horizon.core.data.base.model;

import jakarta.persistence.metamodel.MappedSuperclassType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * Static metamodel companion for {@link AbstractBaseEntity}.
 * <p>
 * Provides type-safe attribute references for the common {@code id} and
 * {@code version} attributes.
 */
@StaticMetamodel(AbstractBaseEntity.class)
@SuppressWarnings({"java:S103", "java:S125", "java:S1444"})
public abstract class AbstractBaseEntity_ {

    // These name constants must match the entity field names. They are usable where only a string
    // attribute name is accepted.
    public static final String ID = "id";
    public static final String VERSION = "version";

    // The JPA provider fills these static fields at bootstrap, and they stay null until the
    // persistence unit has started.
    public static volatile MappedSuperclassType<AbstractBaseEntity> class_;

    public static volatile SingularAttribute<AbstractBaseEntity, Long> id;
    public static volatile SingularAttribute<AbstractBaseEntity, Integer> version;
}
