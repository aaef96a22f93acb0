/*
 * Static JPA metamodel for LegalAcceptance, used to build type-checked criteria queries and sort
 * keys. The String constants repeat the entity's field names for APIs that take attribute names.
 * The volatile attribute fields are filled by the persistence provider when the persistence unit
 * starts, so they are null before that.
 */
package ch.horizon.user.model;

import ch.horizon.core.common.model.AppIdentifier;
import ch.horizon.core.data.base.model.BaseEntityAudit_;
import ch.horizon.tenant.model.Tenant;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.LocalDateTime;

@StaticMetamodel(LegalAcceptance.class)
public abstract class LegalAcceptance_ extends BaseEntityAudit_ {

    /**
     * Each constant must match the Java field name exactly, for example "appId" rather than the
     * column name app_id.
     */
    public static final String USER = "user";
    public static final String TENANT = "tenant";
    public static final String APP_ID = "appId";
    public static final String DOCUMENT_TYPE = "documentType";
    public static final String DOCUMENT_VERSION = "documentVersion";
    public static final String ACCEPTED_AT = "acceptedAt";
    public static final String LOCALE = "locale";
    public static final String SOURCE = "source";

    /**
     * Set by the provider at bootstrap, so it must not be read in static initializers that run
     * earlier.
     */
    public static volatile EntityType<LegalAcceptance> class_;
    public static volatile SingularAttribute<LegalAcceptance, User> user;
    public static volatile SingularAttribute<LegalAcceptance, Tenant> tenant;
    public static volatile SingularAttribute<LegalAcceptance, AppIdentifier> appId;
    public static volatile SingularAttribute<LegalAcceptance, LegalDocumentType> documentType;
    public static volatile SingularAttribute<LegalAcceptance, String> documentVersion;
    public static volatile SingularAttribute<LegalAcceptance, LocalDateTime> acceptedAt;
    public static volatile SingularAttribute<LegalAcceptance, String> locale;
    public static volatile SingularAttribute<LegalAcceptance, LegalAcceptanceSource> source;
}
