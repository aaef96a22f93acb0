/*
 * Retirement cost assumptions, normalized when built: the monthly health insurance amount to
 * cents, the three rates to ten places. Null values become zero.
 */
package ch.horizon.finance.model.util;

import java.math.BigDecimal;

public record RetirementAssumptions(
        BigDecimal healthInsuranceMonthlyChf,
        BigDecimal maintenanceReserveRate,
        BigDecimal replacementReserveRate,
        BigDecimal mortgageInterestReserveRate) {

    public RetirementAssumptions {
        // Null becomes 0.00, so the amount is never null after construction.
        healthInsuranceMonthlyChf = MoneyMath.moneyOrZero(healthInsuranceMonthlyChf);
        maintenanceReserveRate = MoneyMath.rate(maintenanceReserveRate);
        replacementReserveRate = MoneyMath.rate(replacementReserveRate);
        mortgageInterestReserveRate = MoneyMath.rate(mortgageInterestReserveRate);
    }

    /**
     * Supplies 600.00 monthly health insurance and reserve rates given as factors (0.01, 0.05 and
     * 0.02), not percents.
     */
    public static RetirementAssumptions defaults() {
        return new RetirementAssumptions(
                new BigDecimal("600"),
                new BigDecimal("0.0100"),
                new BigDecimal("0.0500"),
                new BigDecimal("0.0200"));
    }
}
