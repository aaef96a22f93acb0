/*
 * JPA static metamodel for Tenant. The string constants give attribute names for criteria paths,
 * as findByIdentifier uses. The volatile fields are filled by the JPA provider when the
 * persistence unit starts and stay null until then.
 */
package ch.horizon.tenant.model;

import ch.horizon.core.data.base.model.BaseEntityAudit_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Tenant.class)
public abstract class Tenant_ extends BaseEntityAudit_ {

    /**
     * Each string must equal the matching Tenant field name, or root.get fails when the query is
     * built.
     */
    public static final String IDENTIFIER = "identifier";
    public static final String NAME = "name";
    public static final String TYPE = "type";
    public static final String TAX_ID = "taxId";
    public static final String LEGAL_NAME = "legalName";
    public static final String STATUS = "status";
    public static final String SEED_MANAGED = "seedManaged";

    public static volatile EntityType<Tenant> class_;
    public static volatile SingularAttribute<Tenant, String> identifier;
    public static volatile SingularAttribute<Tenant, String> name;
    public static volatile SingularAttribute<Tenant, TenantType> type;
    public static volatile SingularAttribute<Tenant, String> taxId;
    public static volatile SingularAttribute<Tenant, String> legalName;
    public static volatile SingularAttribute<Tenant, TenantStatus> status;
    public static volatile SingularAttribute<Tenant, Boolean> seedManaged;
}
