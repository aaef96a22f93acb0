/*
 * Static metamodel for the tenant and audit-user attributes of BaseEntityAuditSecurity, inheriting
 * the date, id and version entries; the JPA provider assigns the volatile fields at startup.
 */
package ch.horizon.core.data.base.model;

import jakarta.persistence.metamodel.MappedSuperclassType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * Static metamodel companion for {@link BaseEntityAuditSecurity}. Provides
 * type-safe attribute references for {@code tenantId}, {@code createdUser},
 * and {@code modifiedUser}.
 */
@StaticMetamodel(BaseEntityAuditSecurity.class)
@SuppressWarnings({"java:S103", "java:S125", "java:S1444"})
public abstract class BaseEntityAuditSecurity_ extends BaseEntityAudit_ {

    // String names match the entity field names, so criteria code can use root.get with them.
    public static final String TENANT_ID = "tenantId";
    public static final String CREATED_USER = "createdUser";
    public static final String MODIFIED_USER = "modifiedUser";

    public static volatile MappedSuperclassType<BaseEntityAuditSecurity> class_;

    public static volatile SingularAttribute<BaseEntityAuditSecurity, Long> tenantId;
    // Typed as Object because the user type U cannot appear in a static field, so callers must
    // cast joined paths.
    public static volatile SingularAttribute<BaseEntityAuditSecurity, Object> createdUser;
    public static volatile SingularAttribute<BaseEntityAuditSecurity, Object> modifiedUser;

}
