/*
 * Persists an employment income as a JPA entity and exposes it as an inflow CashflowSource. The
 * simulation reads its name, amount, currency and timing through the embedded definition, like any
 * other cashflow.
 */
package ch.horizon.finance.model.cashflow;

import ch.horizon.core.data.base.model.BaseEntityAuditSecurity;
import ch.horizon.finance.model.pension.PensionFundConfiguration;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.user.model.User;

import jakarta.persistence.Column;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Table;

@Entity
@Table(name = "finance_employment_income")
public class EmploymentIncome extends BaseEntityAuditSecurity<User> implements CashflowSource {

    /**
     * Starts non-null so the CashflowSource defaults read real values. Setting it to null makes
     * them fall back to a null name, a zero amount and CHF.
     */
    @Embedded
    private CashflowDefinition definition = new CashflowDefinition();

    /**
     * Overrides the interface default of null and starts as EMPLOYMENT_INCOME.
     */
    @Enumerated(EnumType.STRING)
    private StreamCategory category = StreamCategory.EMPLOYMENT_INCOME;

    /**
     * Embedded pension fund settings, initialized so they are present on a new income.
     */
    @Embedded
    private PensionFundConfiguration pensionFundConfiguration = new PensionFundConfiguration();

    @Column(name = "is_net_income")
    private boolean netIncome = false;

    @Override
    public CashflowDefinition getDefinition() { return definition; }

    public void setDefinition(CashflowDefinition definition) { this.definition = definition; }

    public boolean isNetIncome() { return netIncome; }

    public void setNetIncome(boolean netIncome) { this.netIncome = netIncome; }

    /**
     * Null-safe because setDefinition accepts null.
     */
    public Projection getProjection() { return definition != null ? definition.getProjection() : null; }

    @Override
    public StreamCategory getCategory() { return category; }

    public void setCategory(StreamCategory category) { this.category = category; }

    public PensionFundConfiguration getPensionFundConfiguration() { return pensionFundConfiguration; }

    public void setPensionFundConfiguration(PensionFundConfiguration pensionFundConfiguration) {
        this.pensionFundConfiguration = pensionFundConfiguration;
    }

    public boolean isEmploymentIncome() { return true; }

    @Override
    public boolean isOutflow() { return false; }

    /**
     * INFLOW gives execution priority 10, the lowest value in CashflowPriority.
     */
    @Override
    public CashflowPriority getPriority() { return CashflowPriority.INFLOW; }

    /**
     * Delegates to getName, so the label is null when there is no definition.
     */
    public String getLabel() {
        return getName();
    }
}
