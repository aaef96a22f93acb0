/*
 * Null-tolerant money and rate helpers that treat null as zero and round with ScalePolicy. Amounts
 * can round-trip through long cent counts. Overflow in these cent operations surfaces as
 * SimulationAmountOutOfRangeException, not as ArithmeticException.
 */
package ch.horizon.finance.model.util;

import java.math.BigDecimal;

/**
 * Zentrale, zustandslose Helfer zur konsistenten Behandlung von Geldbeträgen.
 * Stellt Null==0-Semantik sicher und implementiert eine stabile 2-Stellen-Rundung.
 */
public final class MoneyMath {

    private MoneyMath() {}

    public static BigDecimal zeroIfNull(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }

    public static BigDecimal add(BigDecimal a, BigDecimal b) {
        return zeroIfNull(a).add(zeroIfNull(b));
    }

    public static BigDecimal subtract(BigDecimal a, BigDecimal b) {
        return zeroIfNull(a).subtract(zeroIfNull(b));
    }

    public static BigDecimal percentToFactor(BigDecimal percent) {
        return FinanceMathUtil.percentToFactor(percent);
    }

    /**
     * Rounds to two places with HALF_UP; null gives 0.00.
     */
    public static BigDecimal money(BigDecimal v) {
        return zeroIfNull(v).setScale(ScalePolicy.MONEY_SCALE, ScalePolicy.MONEY_ROUNDING);
    }

    public static BigDecimal moneyOrZero(BigDecimal v) {
        return v == null ? BigDecimal.ZERO.setScale(ScalePolicy.MONEY_SCALE, ScalePolicy.MONEY_ROUNDING) : money(v);
    }

    /**
     * Rounds to ten places with the money rounding mode; null gives 0E-10.
     */
    public static BigDecimal rate(BigDecimal v) {
        return zeroIfNull(v).setScale(ScalePolicy.RATE_SCALE, ScalePolicy.MONEY_ROUNDING);
    }

    /**
     * Rounds to cents first, then shifts, so 12.345 becomes 12.35, which becomes 1235.
     * longValueExact throws if the result exceeds a long.
     */
    public static long toMinorUnits(BigDecimal amount) {
        try {
            return money(amount).movePointRight(2).longValueExact();
        } catch (ArithmeticException exception) {
            throw resultOutOfRange();
        }
    }

    /**
     * Exact long addition; overflow becomes the out-of-range business exception.
     */
    public static long addMinorUnits(long left, long right) {
        try {
            return Math.addExact(left, right);
        } catch (ArithmeticException exception) {
            throw resultOutOfRange();
        }
    }

    public static long subtractMinorUnits(long left, long right) {
        try {
            return Math.subtractExact(left, right);
        } catch (ArithmeticException exception) {
            throw resultOutOfRange();
        }
    }

    private static SimulationAmountOutOfRangeException resultOutOfRange() {
        return new SimulationAmountOutOfRangeException();
    }

    /**
     * Reads the value as cents at scale 2, so 1235 gives 12.35.
     */
    public static BigDecimal fromMinorUnits(long minorUnits) {
        return BigDecimal.valueOf(minorUnits, 2);
    }
}
