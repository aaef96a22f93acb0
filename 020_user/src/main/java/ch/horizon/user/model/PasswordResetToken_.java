/*
 * Static JPA metamodel for PasswordResetToken, giving name constants and typed attributes for
 * token, user and expiryDate in criteria queries.
 */
package ch.horizon.user.model;

import ch.horizon.core.data.base.model.BaseEntityAudit_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.LocalDateTime;

@StaticMetamodel(PasswordResetToken.class)
public abstract class PasswordResetToken_ extends BaseEntityAudit_ {

    public static final String TOKEN = "token";
    public static final String USER = "user";
    public static final String EXPIRY_DATE = "expiryDate";

    /**
     * The provider assigns these volatile fields at startup, so queries built before bootstrap
     * would see null.
     */
    public static volatile EntityType<PasswordResetToken> class_;
    public static volatile SingularAttribute<PasswordResetToken, String> token;
    public static volatile SingularAttribute<PasswordResetToken, User> user;
    public static volatile SingularAttribute<PasswordResetToken, LocalDateTime> expiryDate;
}
