/*
 * Lists the persistent attributes of UserTwoFactorRecoveryCode as a JPA static metamodel. Each
 * field-name constant is paired with a typed attribute that the persistence provider fills at
 * startup.
 */
package ch.horizon.user.model;

import ch.horizon.core.data.base.model.BaseEntityAudit_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.LocalDateTime;

@StaticMetamodel(UserTwoFactorRecoveryCode.class)
public abstract class UserTwoFactorRecoveryCode_ extends BaseEntityAudit_ {

    public static final String USER = "user";
    public static final String CODE_HASH = "codeHash";
    public static final String USED_AT = "usedAt";

    public static volatile EntityType<UserTwoFactorRecoveryCode> class_;
    /**
     * Typed as the User entity, so filtering codes by user fields goes through a join.
     */
    public static volatile SingularAttribute<UserTwoFactorRecoveryCode, User> user;
    public static volatile SingularAttribute<UserTwoFactorRecoveryCode, String> codeHash;
    public static volatile SingularAttribute<UserTwoFactorRecoveryCode, LocalDateTime> usedAt;
}
