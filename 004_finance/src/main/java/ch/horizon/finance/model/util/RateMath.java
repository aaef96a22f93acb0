/*
 * Rate helpers that delegate to FinanceMathUtil.
 */
package ch.horizon.finance.model.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class RateMath {

    private RateMath() {}

    public static BigDecimal percentToFactor(BigDecimal percent) {
        return FinanceMathUtil.percentToFactor(percent);
    }

    public static BigDecimal monthlyRate(BigDecimal annualRate) {
        return FinanceMathUtil.calculateGeometricMonthlyRate(annualRate);
    }

    /**
     * One plus the monthly rate at twelve places; a zero rate gives 1.000000000000, not plain 1.
     */
    public static BigDecimal monthlyFactor(BigDecimal annualRate) {
        BigDecimal monthlyRate = monthlyRate(annualRate);
        return BigDecimal.ONE.add(monthlyRate)
                .setScale(ScalePolicy.INTERNAL_RATE_SCALE, RoundingMode.HALF_UP);
    }
}
