/*
 * A CashflowSource that carries every stream attribute as a record component rather than reading
 * it from a stored definition. The interface getters return the matching components unchanged.
 * getDefinition yields null, so code working through the interface gets no CashflowDefinition from
 * this type. Whether the source is an outflow is computed from streamType and goalType rather than
 * stored. Flags such as employment income, household expense and retirement linkage, and the
 * pension configuration, are reachable only through the record accessors.
 */
package ch.horizon.finance.dto.simulation;

import ch.horizon.core.model.Currency;
import ch.horizon.finance.model.cashflow.CashflowDefinition;
import ch.horizon.finance.model.cashflow.CashflowPriority;
import ch.horizon.finance.model.cashflow.CashflowSource;
import ch.horizon.finance.model.cashflow.CashflowTiming;
import ch.horizon.finance.model.cashflow.EscalationParameters;
import ch.horizon.finance.model.cashflow.RecurringStreamType;
import ch.horizon.finance.model.cashflow.StreamCategory;
import ch.horizon.finance.model.pension.PensionFundConfiguration;
import ch.horizon.finance.model.pension.RetirementScalingMode;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.plan.FinancialGoalType;

import java.math.BigDecimal;

/**
 * The amount is kept as given, and no escalation or sign is applied here.
 */
public record AnnuityCashflowSource(
        Long id,
        String name,
        Currency currency,
        Persona persona,
        CashflowTiming timing,
        BigDecimal amount,
        EscalationParameters escalation,
        CashflowPriority priority,
        int executionPriority,
        StreamCategory category,
        boolean isNetIncome,
        boolean isTaxDeductible,
        Long targetPortfolioId,
        boolean isLinkedToRetirement,
        RetirementScalingMode retirementScalingMode,
        Long linkedEntityId,
        boolean isEmploymentIncome,
        PensionFundConfiguration pensionFundConfiguration,
        FinancialGoalType goalType,
        boolean isHouseholdExpense,
        RecurringStreamType streamType
) implements CashflowSource {
    @Override
    public CashflowDefinition getDefinition() {
        // No definition object backs this record, so null is returned and callers reading the
        // definition must handle null.
        return null;
    }

    @Override
    public boolean isOutflow() {
        // Outflow when the stream type is EXPENSE, or when a goal type is set and is EXPENSE or
        // DEBT_AMORTIZATION. Because && binds tighter than ||, the null check guards only the goal
        // branch. For example, a non-EXPENSE stream with goal DEBT_AMORTIZATION is still an
        // outflow, while a null goal falls back to the stream type alone.
        return streamType == RecurringStreamType.EXPENSE
                || goalType != null && (
                goalType == FinancialGoalType.EXPENSE
                        || goalType == FinancialGoalType.DEBT_AMORTIZATION
        );
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public BigDecimal getAmount() {
        // Returns the stored amount unsigned. Callers determine the direction through isOutflow.
        return amount;
    }

    @Override
    public Persona getPersona() {
        return persona;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public Currency getCurrency() {
        return currency;
    }

    @Override
    public StreamCategory getCategory() {
        return category;
    }

    @Override
    public CashflowTiming getTiming() {
        return timing;
    }

    @Override
    public EscalationParameters getEscalation() {
        return escalation;
    }

    @Override
    public CashflowPriority getPriority() {
        return priority;
    }
}
