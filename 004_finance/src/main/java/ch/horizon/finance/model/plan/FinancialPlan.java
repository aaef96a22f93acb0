/*
 * Entity for a named, optionally described plan, stored in finance_financial_plan with audit and
 * security fields inherited from its base class.
 */
package ch.horizon.finance.model.plan;

import ch.horizon.core.data.base.model.BaseEntityAuditSecurity;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.user.model.User;

import jakarta.persistence.Entity;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotBlank;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups projections under one named plan. The projections own the link (financial_plan_id).
 */
@Entity
@Table(name = "finance_financial_plan")
public class FinancialPlan extends BaseEntityAuditSecurity<User> {

    /**
     * Bean Validation rejects a null, empty or whitespace-only name whenever validation runs.
     */
    @NotBlank
    private String name;

    private String description;

    /**
     * Inverse side of the relation: adding a projection only to this list persists nothing,
     * because the Projection's financialPlan field decides. No accessor exposes the list.
     */
    @OneToMany(mappedBy = "financialPlan")
    private List<Projection> projections = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The label shown for a plan is its name.
     */
    public String getLabel() {
        return name;
    }
}
