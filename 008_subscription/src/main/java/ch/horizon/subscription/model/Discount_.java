/*
 * JPA static metamodel for Discount: the string constants name each persistent attribute for
 * string-based queries, and the volatile attribute fields are assigned by the JPA provider at
 * startup, staying null until then. Audit attributes come from BaseEntityAudit_.
 */
package ch.horizon.subscription.model;

import ch.horizon.core.data.base.model.BaseEntityAudit_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.math.BigDecimal;

@StaticMetamodel(Discount.class)
public abstract class Discount_ extends BaseEntityAudit_ {

    /**
     * Each constant must match the Discount field name exactly.
     */
    public static final String NAME = "name";
    public static final String DISCOUNT_CODE = "discountCode";
    public static final String TYPE = "type";
    public static final String VALUE = "value";
    public static final String ACTIVE = "active";

    public static volatile EntityType<Discount> class_;
    public static volatile SingularAttribute<Discount, String> name;
    public static volatile SingularAttribute<Discount, String> discountCode;
    public static volatile SingularAttribute<Discount, DiscountType> type;
    public static volatile SingularAttribute<Discount, BigDecimal> value;
    public static volatile SingularAttribute<Discount, Boolean> active;

}
