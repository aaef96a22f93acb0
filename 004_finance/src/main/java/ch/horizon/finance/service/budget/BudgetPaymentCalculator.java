/*
 * Turns budget entries into a twelve-month payment plan. paymentMonths maps a frequency and an
 * anchor month to the calendar months in which a payment falls. calculate checks the non-group
 * entries and builds one such schedule per key. It then walks January to December, summing the
 * scheduled income and expense amounts and counting scheduled entries that have no amount. A
 * non-monthly entry without a payment month gets an empty schedule and is reported by its key
 * instead.
 */
package ch.horizon.finance.service.budget;

import ch.horizon.finance.dto.budget.BudgetEntry;
import ch.horizon.finance.dto.budget.BudgetPaymentMonth;
import ch.horizon.finance.dto.budget.BudgetPaymentPlan;
import ch.horizon.finance.dto.budget.BudgetPlanningLine;
import ch.horizon.finance.model.budget.BudgetDirection;
import ch.horizon.finance.model.budget.BudgetFrequency;

import java.math.BigDecimal;
import java.time.Month;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BudgetPaymentCalculator {

    private BudgetPaymentCalculator() {
    }

    /**
     * A null frequency, or a non-monthly one with no anchor, gives an empty list rather than an
     * error. Otherwise a month is kept when its distance from the anchor is a multiple of
     * intervalMonths(). floorMod wraps this across the year, so if intervalMonths() returned 3
     * with anchor 11, the result would be February, May, August and November.
     */
    public static List<Month> paymentMonths(BudgetFrequency frequency, Integer paymentMonth) {
        if (frequency == null) {
            return List.of();
        }
        if (frequency == BudgetFrequency.MONTHLY) {
            return List.of(Month.values());
        }
        if (paymentMonth == null) {
            return List.of();
        }
        if (paymentMonth < 1 || paymentMonth > 12) {
            throw new IllegalArgumentException("budget.validation.paymentMonth");
        }
        return Arrays.stream(Month.values())
                     .filter(month -> Math.floorMod(month.getValue() - paymentMonth, frequency.intervalMonths())
                             == 0)
                     .toList();
    }

    public static BudgetPaymentPlan calculate(List<BudgetEntry> entries) {
        // Group entries are dropped here, so only leaves are checked, scheduled and summed.
        var leaves = entries.stream()
                            .filter(entry -> !entry.group())
                            .toList();
        var missing = new ArrayList<String>();
        var schedules = new HashMap<String, List<Month>>();
        for (var entry : leaves) {
            new BudgetPlanningLine(entry.key(), entry.direction(), entry.amount(), entry.frequency());
            // put returns the earlier schedule when a key repeats, so a second leaf with the same
            // key is rejected. A null anchor gives an empty schedule, so that entry never reaches
            // a monthly total.
            if (schedules.put(entry.key(), paymentMonths(entry.frequency(), entry.paymentMonth())) != null) {
                throw new IllegalArgumentException("budget.validation.duplicate");
            }
            if (entry.frequency() != BudgetFrequency.MONTHLY) {
                if (entry.paymentMonth() == null) {
                    missing.add(entry.key());
                } else if (entry.paymentMonth() < 1 || entry.paymentMonth() > 12) {
                    throw new IllegalArgumentException("budget.validation.paymentMonth");
                }
            }
        }
        var months = new ArrayList<BudgetPaymentMonth>();
        for (var month : Month.values()) {
            // Starting from 0.00 rather than ZERO keeps scale 2 in months where nothing is due.
            var income = new BigDecimal("0.00");
            var expenses = new BigDecimal("0.00");
            var unknown = 0;
            for (var entry : leaves) {
                if (!schedules.get(entry.key())
                              .contains(month)) {
                    continue;
                }
                // A scheduled entry without an amount is only counted, so unknown says how many
                // entries a month's totals leave out.
                if (entry.amount() == null) {
                    unknown++;
                } else if (entry.direction() == BudgetDirection.INCOME) {
                    income = income.add(entry.amount());
                } else {
                    expenses = expenses.add(entry.amount());
                }
            }
            months.add(new BudgetPaymentMonth(month, income, expenses, unknown));
        }
        return new BudgetPaymentPlan(months, missing);
    }
}
