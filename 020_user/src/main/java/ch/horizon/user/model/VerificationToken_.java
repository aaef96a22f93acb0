/*
 * Lists the persistent attributes of VerificationToken as a JPA static metamodel. Each field-name
 * constant is paired with a typed attribute that the persistence provider fills at startup.
 */
package ch.horizon.user.model;

import ch.horizon.core.data.base.model.BaseEntityAudit_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.LocalDateTime;

@StaticMetamodel(VerificationToken.class)
public abstract class VerificationToken_ extends BaseEntityAudit_ {

    public static final String TOKEN = "token";
    public static final String USER = "user";
    public static final String EXPIRY_DATE = "expiryDate";

    public static volatile EntityType<VerificationToken> class_;
    public static volatile SingularAttribute<VerificationToken, String> token;
    public static volatile SingularAttribute<VerificationToken, User> user;
    /**
     * Expiry is a LocalDateTime, so criteria comparisons against it take LocalDateTime values.
     */
    public static volatile SingularAttribute<VerificationToken, LocalDateTime> expiryDate;
}
