/*
 * Persistent discount definition with a unique code, a type and a numeric value; getLabel joins
 * name and code, e.g. name "Welcome" and code "WELCOME10" give "Welcome (WELCOME10)".
 */
package ch.horizon.subscription.model;

import ch.horizon.core.data.base.model.BaseEntityAudit;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;

@lombok.Getter
@lombok.Setter
@Entity
@Table(name = "discount")
public class Discount extends BaseEntityAudit {

    @NotNull
    @Size(min = 1, max = 255)
    private String name;

    @NotNull
    @Size(min = 1, max = 255)
    @Column(name = "discount_code", unique = true)
    private String discountCode;

    /**
     * Stored as the enum constant's name, so renaming a DiscountType constant leaves existing rows
     * unreadable.
     */
    @Enumerated(EnumType.STRING)
    @NotNull
    @Column(name = "discount_type")
    private DiscountType type;

    @NotNull
    @Column(name = "discount_value")
    private BigDecimal value;

    /**
     * New discounts start active until set otherwise.
     */
    private boolean active = true;

    public String getLabel() {
        return this.name + " (" + this.discountCode + ")";
    }

}
