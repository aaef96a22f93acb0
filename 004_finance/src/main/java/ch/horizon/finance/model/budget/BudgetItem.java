/*
 * Persists one line of a budget as a JPA entity in table finance_budget_item. Each line belongs to
 * one Budget and can optionally point to an account and a category; Lombok supplies the getters
 * and setters.
 */
package ch.horizon.finance.model.budget;

import ch.horizon.core.data.base.model.BaseEntityAuditSecurity;
import ch.horizon.user.model.User;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Entity
@Table(name = "finance_budget_item",
        uniqueConstraints = @UniqueConstraint(columnNames = {"budget_id", "item_key"}))
public class BudgetItem extends BaseEntityAuditSecurity<User> {

    // Required owner. Together with itemKey it forms the unique pair declared on the table, so two
    // items of one budget cannot share a key.
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private Budget budget;

    @Column(nullable = false, length = 36)
    private String itemKey;

    // Unlike itemKey, this may be null; it is capped at the same 36 characters.
    @Column(length = 36)
    private String parentKey;

    @Column(nullable = false)
    private boolean groupItem;

    @Column(nullable = false, length = 255)
    private String name;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 16)
    private BudgetDirection direction;

    // Precision 19 with scale 2 allows up to 17 digits before the decimal point and two after; the
    // column may be null.
    @Column(precision = 19, scale = 2)
    private BigDecimal amount;

    @Enumerated(EnumType.STRING)
    @Column(length = 16)
    private BudgetFrequency frequency;

    @Column(name = "payment_month")
    private Integer paymentMonth;

    private boolean estimated;

    private int position;

    @ManyToOne(fetch = FetchType.LAZY)
    private BudgetAccount account;

    @ManyToOne(fetch = FetchType.LAZY)
    private BudgetCategory category;

    @Column(length = 1_000)
    private String note;

    // Returns the name unchanged.
    public String getLabel() {
        return name;
    }
}
