/*
 * Lists the persistent attributes of User as a JPA static metamodel for type-checked criteria
 * queries. Each field-name constant is paired with a typed attribute that the persistence provider
 * fills at startup. The names must match the User fields exactly. Audit attributes come from
 * BaseEntityAudit_.
 */
package ch.horizon.user.model;

import ch.horizon.core.data.base.model.BaseEntityAudit_;
import ch.horizon.core.model.Currency;
import ch.horizon.tenant.model.Tenant;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.LocalDateTime;
import java.util.Set;

@StaticMetamodel(User.class)
public abstract class User_ extends BaseEntityAudit_ {

    public static final String EMAIL = "email";
    public static final String NAME = "name";
    public static final String STATUS = "status";
    public static final String PASSWORD_CHANGE_REQUIRED = "passwordChangeRequired";
    public static final String TWO_FACTOR_ENABLED = "twoFactorEnabled";
    public static final String TWO_FACTOR_SECRET_ENCRYPTED = "twoFactorSecretEncrypted";
    public static final String TWO_FACTOR_CONFIRMED_AT = "twoFactorConfirmedAt";
    public static final String TWO_FACTOR_LAST_ACCEPTED_STEP = "twoFactorLastAcceptedStep";
    public static final String PASSWORD = "password";
    public static final String LANGUAGE = "language";
    public static final String COUNTRY = "country";
    public static final String ROLES = "roles";
    public static final String CURRENCY = "currency";
    public static final String TENANT = "tenant";

    public static volatile EntityType<User> class_;
    public static volatile SingularAttribute<User, String> email;
    public static volatile SingularAttribute<User, String> name;
    public static volatile SingularAttribute<User, UserStatus> status;
    /**
     * Flag attributes are boxed Boolean, as metamodel attributes always use object types.
     */
    public static volatile SingularAttribute<User, Boolean> passwordChangeRequired;
    public static volatile SingularAttribute<User, Boolean> twoFactorEnabled;
    public static volatile SingularAttribute<User, String> twoFactorSecretEncrypted;
    public static volatile SingularAttribute<User, LocalDateTime> twoFactorConfirmedAt;
    /**
     * The last accepted step is a Long, so criteria comparisons on it take numeric values.
     */
    public static volatile SingularAttribute<User, Long> twoFactorLastAcceptedStep;
    public static volatile SingularAttribute<User, String> password;
    public static volatile SingularAttribute<User, String> language;
    public static volatile SingularAttribute<User, String> country;
    /**
     * roles is a single attribute holding a whole Set<Role>. Criteria queries therefore treat it
     * as one value and cannot join into individual roles, which fits a set kept in one column the
     * way RoleSetConverter stores it.
     */
    public static volatile SingularAttribute<User, Set<Role>> roles;
    public static volatile SingularAttribute<User, Currency> currency;
    /**
     * Typed as the Tenant entity, so filtering users by tenant fields goes through a join.
     */
    public static volatile SingularAttribute<User, Tenant> tenant;
}
