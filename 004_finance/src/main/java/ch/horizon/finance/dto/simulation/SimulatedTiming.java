/*
 * Decides, for one date and persona, whether a timed item is active in a simulation run. isActive
 * checks the start trigger first, then either the one-time window or the end trigger, then the
 * retirement cut-off, reading ages, retirement status, net worth and budgets from the
 * SimulationStateContext. The FIRE trigger compares net worth with a target worked out by
 * resolveFireBudget. The record keeps no mutable state, so it can be evaluated for any month.
 */
package ch.horizon.finance.dto.simulation;

import ch.horizon.finance.model.pension.RetirementScalingMode;
import ch.horizon.finance.model.simulation.SimulationStateContext;
import ch.horizon.finance.model.strategy.TimingTriggerType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

public record SimulatedTiming(
        TimingTriggerType startTriggerType,
        LocalDate startDate,
        Integer startAge,
        TimingTriggerType endTriggerType,
        LocalDate endDate,
        Integer endAge,
        boolean oneTimeEvent,
        boolean activeAfterRetirement,
        RetirementScalingMode scalingMode
) {
    public boolean usesUnsupportedFireTrigger() {
        return startTriggerType == TimingTriggerType.FIRE || endTriggerType == TimingTriggerType.FIRE;
    }

    public List<String> validate() {
        return new ArrayList<>();
    }

    public boolean isActive(
            LocalDate date,
            SimulationStateContext context,
            Long personaId) {

        // A null date is never active; both condition checks below compare against it without
        // their own null check.
        if (date == null)
            return false;

        // 1. Check Start Condition
        boolean isStarted = checkStartCondition(date, context, personaId);
        if (!isStarted)
            return false;

        // 2. One-Time Event: only active in the triggering month
        if (oneTimeEvent) {
            // One-time items skip the end check and the retirement rule. A DATE start of
            // 2030-03-15 matches any day of March 2030 and no other month.
            if (startTriggerType == TimingTriggerType.DATE && startDate != null) {
                return date.getYear() == startDate.getYear() && date.getMonthValue() == startDate.getMonthValue();
            } else if (startTriggerType == TimingTriggerType.AGE && personaId != null && startAge != null) {
                // True only in the month the age steps up: previous age 64 and current age 65 with
                // startAge 65 gives true, while the next month the previous age is 65 as well, so
                // false.
                return context.getAge(personaId) == startAge
                        && context.isAgeReached(personaId, startAge)
                        && context.getPreviousAge(personaId) < startAge;
            } else if (startTriggerType == TimingTriggerType.RETIREMENT && personaId != null) {
                // Only the transition into retirement counts, so the event is not repeated
                // in every month after retirement.
                return !context.wasRetired(personaId) && context.isFirstMonth();
            }
            // A one-time item with a null or FIRE start trigger, or an AGE or RETIREMENT trigger
            // without a persona, never fires.
            return false;
        }

        // 3. Check End Condition (for recurring timelines)
        boolean isEnded = checkEndCondition(date, context, personaId);
        if (isEnded)
            return false;

        // 4. Check absolute retirement inactivation
        if (personaId != null) {
            // This also covers partial retirement: a RETIREMENT end trigger stays open below
            // degree 1, but a retired persona still makes the item inactive here unless
            // activeAfterRetirement is set.
            boolean isRetired = context.isRetired(personaId);

            // Must not be active after retirement unless explicitly allowed.
            if (isRetired && !activeAfterRetirement) {
                return false;
            }
        }

        return true;
    }

    private boolean checkStartCondition(
            LocalDate date,
            SimulationStateContext context,
            Long personaId) {
        if (startTriggerType == TimingTriggerType.DATE) {
            // The start is floored to the first of its month, so a start of 2030-03-15 already
            // counts on 2030-03-01; a null start date counts as started.
            return startDate == null || !date.isBefore(startDate.withDayOfMonth(1));
        } else if (startTriggerType == TimingTriggerType.AGE && personaId != null) {
            return startAge == null || context.getAge(personaId) >= startAge;
        } else if (startTriggerType == TimingTriggerType.RETIREMENT && personaId != null) {
            return context.isRetired(personaId);
        } else if (startTriggerType == TimingTriggerType.FIRE) {
            return isFireReached(context, personaId);
        }
        // Reached by a null trigger type and by AGE or RETIREMENT triggers without a persona,
        // which therefore start at once.
        return true;
    }

    private boolean checkEndCondition(
            LocalDate date,
            SimulationStateContext context,
            Long personaId) {
        if (endTriggerType == TimingTriggerType.DATE) {
            // Ends are day-exact and inclusive: with endDate 2030-03-15 that day is still active
            // but 2030-03-31 is not; a null end date never ends the item.
            return endDate != null && date.isAfter(endDate);
        } else if (endTriggerType == TimingTriggerType.AGE && personaId != null) {
            return endAge != null && context.getAge(personaId) >= endAge;
        } else if (endTriggerType == TimingTriggerType.RETIREMENT && personaId != null) {
            if (context.isRetired(personaId)) {
                BigDecimal degree = context.getRetirementDegree(personaId);
                // Only full retirement ends the item: a degree of 0.5 keeps it open, a degree of 1
                // or more closes it.
                if (degree.compareTo(BigDecimal.ONE) >= 0) {
                    return true;
                } else {
                    return false;
                }
            }
            return false;
        } else if (endTriggerType == TimingTriggerType.FIRE) {
            return isFireReached(context, personaId);
        }
        return false;
    }

    private boolean isFireReached(
            SimulationStateContext context,
            Long personaId) {
        if (context == null) {
            return false;
        }
        BigDecimal currentNetWorth = context.getTotalNetWorth();
        if (currentNetWorth == null || currentNetWorth.signum() <= 0) {
            return false;
        }
        BigDecimal targetBudget = resolveFireBudget(context);
        if (targetBudget == null || targetBudget.signum() <= 0) {
            return false;
        }
        if (personaId != null && context.isRetired(personaId)) {
            return currentNetWorth.compareTo(targetBudget) >= 0;
        }

        return currentNetWorth.compareTo(targetBudget) >= 0;
    }

    private BigDecimal resolveFireBudget(SimulationStateContext context) {
        BigDecimal householdNetWorth = context.getHouseholdInitialRetirementNetWorthBasis();
        if (householdNetWorth != null && householdNetWorth.signum() > 0) {
            return householdNetWorth;
        }

        BigDecimal householdBudget = context.getHouseholdInitialRetirementBudget();
        if (householdBudget == null || householdBudget.signum() <= 0) {
            return null;
        }

        SimulatedProjection projection = context.getProjection();
        BigDecimal targetSwrRate = projection != null && projection.withdrawalParameters() != null
                ? projection.withdrawalParameters().targetSwrRate()
                : null;
        if (targetSwrRate == null || targetSwrRate.signum() <= 0) {
            return null;
        }

        // The rate is a percentage: a budget of 48000 at a rate of 4 gives a fraction of 0.04 and
        // a target of 1200000. A rate that rounds to zero at 10 places gives no target instead of
        // a division by zero.
        BigDecimal swrFraction = targetSwrRate.divide(BigDecimal.valueOf(100), 10, RoundingMode.HALF_UP);
        if (swrFraction.signum() <= 0) {
            return null;
        }

        return householdBudget.divide(swrFraction, 10, RoundingMode.HALF_UP);
    }
}
