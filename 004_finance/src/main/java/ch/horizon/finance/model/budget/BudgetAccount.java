/*
 * JPA entity for a named account that budget items refer to, stored in finance_budget_account with
 * audit and security fields from its base class; Lombok generates every getter and setter.
 */
package ch.horizon.finance.model.budget;

import ch.horizon.core.data.base.model.BaseEntityAuditSecurity;
import ch.horizon.user.model.User;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * An account (e.g. bank account or card) that budget items are paid from or into.
 */
@Getter
@Setter
@Entity
@Table(name = "finance_budget_account")
public class BudgetAccount extends BaseEntityAuditSecurity<User> {
    @Column(nullable = false, length = 120) private String name;

    @Column(length = 500) private String description;

    /**
     * Stored by enum constant name in at most 32 characters, so renaming a BudgetIcon constant
     * leaves existing rows unmappable.
     */
    @Enumerated(EnumType.STRING) @Column(name = "icon", length = 32)
    private BudgetIcon icon;

    private boolean archived;
    private boolean sampleData;

    /**
     * The display label is simply the name.
     */
    public String getLabel() { return name; }
}
