/*
 * Static metamodel for the creation and modification dates of BaseEntityAudit, extending the id
 * and version entries; the volatile fields stay null until the JPA provider fills them.
 */
package ch.horizon.core.data.base.model;

import jakarta.persistence.metamodel.MappedSuperclassType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.LocalDateTime;

/**
 * Static metamodel companion for {@link BaseEntityAudit}.
 */
@StaticMetamodel(BaseEntityAudit.class)
@SuppressWarnings({"java:S103", "java:S125", "java:S1444"})
public abstract class BaseEntityAudit_ extends AbstractBaseEntity_ {

    // These names work in criteria queries even before the metamodel is initialized.
    public static final String CREATED_DATE = "createdDate";
    public static final String MODIFIED_DATE = "modifiedDate";

    public static volatile MappedSuperclassType<BaseEntityAudit> class_;

    public static volatile SingularAttribute<BaseEntityAudit, LocalDateTime> createdDate;
    public static volatile SingularAttribute<BaseEntityAudit, LocalDateTime> modifiedDate;
}
