/*
 * Copies the editor-owned state of a cashflow source between a saved entity and a separate editor
 * instance of the same concrete class. draft builds a new instance that carries the saved ID and
 * fills it through apply. apply is also used on save, to write an edited draft back onto the saved
 * entity. Each apply call builds the definition, timing, escalation and pension configuration as
 * new objects, so source and target never share them. The projection, persona and portfolio
 * references are handed over as they are, without being copied.
 */
package ch.horizon.finance.service.cashflow;

import ch.horizon.core.data.base.model.AbstractBaseEntity;
import ch.horizon.core.data.base.model.BaseEntity;
import ch.horizon.finance.model.cashflow.CashflowDefinition;
import ch.horizon.finance.model.cashflow.CashflowSource;
import ch.horizon.finance.model.cashflow.CashflowTiming;
import ch.horizon.finance.model.cashflow.EmploymentIncome;
import ch.horizon.finance.model.cashflow.EscalationParameters;
import ch.horizon.finance.model.cashflow.RecurringStream;
import ch.horizon.finance.model.pension.PensionFundConfiguration;
import ch.horizon.finance.model.plan.FinancialGoal;

/** Copies the saved aggregate into an editor draft and applies an editor draft back onto it. */
public final class CashflowEditorCopies {
	private CashflowEditorCopies() {
	}

	/** Creates a detached same-type editor draft that shares the saved ID. */
	public static CashflowSource draft(CashflowSource source) {
		// Picks the draft class from the source's runtime type. Any source that is neither
		// EmploymentIncome nor RecurringStream gets a FinancialGoal; if that source is not
		// actually a FinancialGoal, the apply call below finds no matching branch and throws
		// IllegalArgumentException.
		CashflowSource result = source instanceof EmploymentIncome ? new EmploymentIncome()
				: source instanceof RecurringStream ? new RecurringStream() : new FinancialGoal();
		((AbstractBaseEntity) result).setId(((BaseEntity) source).getId());
		apply(source, result);
		return result;
	}

	/** Copies all editor-owned fields from a same-type draft onto the saved aggregate. */
	public static void apply(CashflowSource source, CashflowSource target) {
		CashflowDefinition sourceDefinition = source.getDefinition();
		// A fresh definition is built on every call but is only assigned to the target inside the
		// matching type branch, so a type mismatch throws before the target is touched.
		var definition = new CashflowDefinition();
		definition.setName(sourceDefinition.getName());
		definition.setAmount(sourceDefinition.getAmount());
		definition.setCurrency(sourceDefinition.getCurrency());
		definition.setPersona(sourceDefinition.getPersona());
		definition.setProjection(sourceDefinition.getProjection());
		definition.setTargetProjectionPortfolio(sourceDefinition.getTargetProjectionPortfolio());
		// When the source has no timing, the target still gets an empty CashflowTiming rather than
		// null. The same holds for escalation and, for employment income, the pension
		// configuration.
		var timing = new CashflowTiming();
		if (sourceDefinition.getTiming() != null) {
			var sourceTiming = sourceDefinition.getTiming();
			timing.setStartTriggerType(sourceTiming.getStartTriggerType());
			timing.setStartDate(sourceTiming.getStartDate());
			timing.setStartAge(sourceTiming.getStartAge());
			timing.setEndTriggerType(sourceTiming.getEndTriggerType());
			timing.setEndDate(sourceTiming.getEndDate());
			timing.setEndAge(sourceTiming.getEndAge());
			timing.setOneTimeEvent(sourceTiming.isOneTimeEvent());
			timing.setActiveAfterRetirement(sourceTiming.isActiveAfterRetirement());
			timing.setScalingMode(sourceTiming.getScalingMode());
		}
		definition.setTiming(timing);
		var escalation = new EscalationParameters();
		if (sourceDefinition.getEscalation() != null) {
			escalation.setGrowthRate(sourceDefinition.getEscalation().getGrowthRate());
			escalation.setInflationLinked(sourceDefinition.getEscalation().isInflationLinked());
		}
		definition.setEscalation(escalation);
		// Source and target must be the same concrete type; applying a RecurringStream draft onto
		// an EmploymentIncome, for example, falls through to the exception at the end.
		if (source instanceof EmploymentIncome sourceIncome && target instanceof EmploymentIncome targetIncome) {
			targetIncome.setDefinition(definition);
			targetIncome.setCategory(sourceIncome.getCategory());
			targetIncome.setNetIncome(sourceIncome.isNetIncome());
			var sourcePension = sourceIncome.getPensionFundConfiguration();
			var pension = new PensionFundConfiguration();
			if (sourcePension != null) {
				pension.setMode(sourcePension.getMode());
				pension.setTargetProjectionPortfolio(sourcePension.getTargetProjectionPortfolio());
				pension.setApplyCoordinationDeduction(sourcePension.isApplyCoordinationDeduction());
				pension.setInsuredSalaryBasis(sourcePension.getInsuredSalaryBasis());
				pension.setCustomRateAge25to34(sourcePension.getCustomRateAge25to34());
				pension.setCustomRateAge35to44(sourcePension.getCustomRateAge35to44());
				pension.setCustomRateAge45to54(sourcePension.getCustomRateAge45to54());
				pension.setCustomRateAge55to65(sourcePension.getCustomRateAge55to65());
				pension.setEmployerContributionFactor(sourcePension.getEmployerContributionFactor());
			}
			targetIncome.setPensionFundConfiguration(pension);
		} else if (source instanceof RecurringStream sourceStream && target instanceof RecurringStream targetStream) {
			targetStream.setDefinition(definition);
			targetStream.setType(sourceStream.getType());
			targetStream.setCategory(sourceStream.getCategory());
			targetStream.setNetIncome(sourceStream.isNetIncome());
			targetStream.setHouseholdExpense(sourceStream.isHouseholdExpense());
		} else if (source instanceof FinancialGoal sourceGoal && target instanceof FinancialGoal targetGoal) {
			targetGoal.setDefinition(definition);
			targetGoal.setType(sourceGoal.getGoalType());
			targetGoal.setGoalPriority(sourceGoal.getGoalPriority());
			targetGoal.setHouseholdExpense(sourceGoal.isHouseholdExpense());
		} else {
			throw new IllegalArgumentException("Unsupported cashflow editor type.");
		}
	}
}
