/*
 * Persists a budget category in finance_budget_category, with a name, an optional parent category,
 * an icon and archive and sample-data flags. Its one stored field is a BudgetCategoryUsage that is
 * reached through two pairs of accessors: usage accessors that pass it through unchanged, and
 * direction accessors that translate it to and from BudgetDirection.
 */
package ch.horizon.finance.model.budget;

import ch.horizon.core.data.base.model.BaseEntityAuditSecurity;
import ch.horizon.user.model.User;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A budget category with an optional {@link #parent} forming a hierarchy.
 */
@Getter
@Setter
@Entity
@Table(name = "finance_budget_category")
public class BudgetCategory extends BaseEntityAuditSecurity<User> {
    @Column(nullable = false, length = 120) private String name;

    /** Budget participation; {@code BOTH} has no single direction. */
    @Enumerated(EnumType.STRING) @Column(nullable = false, length = 16)
    private BudgetCategoryUsage direction;

    /**
     * Lombok does not generate getDirection or setDirection, since methods with those names exist
     * here; these usage accessors are the raw access to the field.
     */
    public BudgetCategoryUsage getUsage() {
        return direction;
    }

    public void setUsage(BudgetCategoryUsage usage) {
        direction = usage;
    }

    /**
     * Maps by enum name: EXPENSE gives EXPENSE, INCOME gives INCOME, and BOTH gives null.
     */
    public BudgetDirection getDirection() {
        return direction == BudgetCategoryUsage.BOTH ? null : BudgetDirection.valueOf(direction.name());
    }

    /**
     * BudgetCategoryUsage.of maps INCOME and EXPENSE by name and null to null, so this setter can
     * never store BOTH.
     */
    public void setDirection(BudgetDirection value) {
        direction = BudgetCategoryUsage.of(value);
    }

    @ManyToOne(fetch = FetchType.LAZY) @JoinColumn(name = "parent_id")
    private BudgetCategory parent;

    @Enumerated(EnumType.STRING) @Column(name = "icon", length = 32)
    private BudgetIcon icon;

    private boolean archived;
    private boolean sampleData;

    public String getLabel() { return name; }
}
