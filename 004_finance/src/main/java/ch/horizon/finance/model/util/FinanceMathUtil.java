/*
 * Turns percentages and annual growth rates into compounded amounts. An annual rate becomes an
 * exact monthly geometric rate through a decimal twelfth root, and results are kept in a bounded
 * map shared by all threads. The amount methods raise one plus the rate to a whole number of
 * periods and round to cents. The date-based calculateEscalatedAmount overloads form a chain.
 * EscalationParameters become flags, flags and rates combine into one annual rate, and the dates
 * become a month count. The rate-and-months overload then draws on calculateGeometricMonthlyRate.
 */
package ch.horizon.finance.model.util;

import ch.horizon.finance.model.cashflow.EscalationParameters;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;

/**
 * Finanzmathematische Hilfsfunktionen für Zins- und Steigerungsberechnungen.
 *
 * <p>Die Berechnung erfolgt monatlich mit einem exakten geometrischen Satz. Bereits berechnete
 * Monatssätze werden in einem begrenzten Cache zwischengespeichert.
 */
public final class FinanceMathUtil {

    /** Kennung der aktuellen Berechnungsversion. */
    public static final String CALCULATION_VERSION = "exact-monthly-4";

    /**
     * Keyed by the rate with trailing zeros stripped, so 0.02 and 0.020 share one entry. It is a
     * plain HashMap, so every access is inside a block synchronized on the map itself.
     */
    private static final Map<BigDecimal, BigDecimal> MONTHLY_RATES = new HashMap<>();

    private FinanceMathUtil() {
    }

    /**
     * Rechnet einen Prozentwert in einen Faktor um (z.B. 10.5 -> 0.105).
     */
    public static BigDecimal percentToFactor(BigDecimal percent) {
        // A null percent counts as zero.
        if (percent == null) return BigDecimal.ZERO;
        // Keeps ten decimal places with HALF_UP, so 10.5 gives 0.1050000000.
        return percent.divide(BigDecimal.valueOf(100L), 10,
                RoundingMode.HALF_UP);
    }

    /**
     * Wendet eine Jahresrate über n Jahre an (zusammengesetzte Zinsen).
     * Formel: amount * (1 + rate)^years
     */
    public static BigDecimal applyInflation(BigDecimal baseAmount, BigDecimal annualRate, int years) {
        // Any no-op input returns the base amount unscaled, or ZERO for null.
        if (baseAmount == null || baseAmount.compareTo(BigDecimal.ZERO) == 0 || years <= 0 || annualRate == null
                || annualRate.compareTo(BigDecimal.ZERO) == 0) {
            return baseAmount != null ? baseAmount : BigDecimal.ZERO;
        }

        // The rate is a factor, not a percent. For 1000 at 0.02 over 2 years, 1.02^2 = 1.0404,
        // which gives 1040.40.
        BigDecimal factor = BigDecimal.ONE
                .add(annualRate)
                .pow(years);

        return baseAmount.multiply(factor).setScale(2,
                RoundingMode.HALF_UP);
    }

    /**
     * Wendet eine effektive Jahresrate über m Monate an, indem sie zuerst in einen exakten monatlichen
     * geometrischen Satz umgerechnet wird (zusammengesetzte Monatszinsen).
     * Formel: amount * (1 + monatsrate)^monate
     */
    public static BigDecimal applyMonthlyInflation(BigDecimal baseAmount, BigDecimal annualRate, int months) {
        if (baseAmount == null || baseAmount.compareTo(BigDecimal.ZERO) == 0 || months <= 0 || annualRate == null
                || annualRate.compareTo(BigDecimal.ZERO) == 0) {
            return baseAmount != null ? baseAmount : BigDecimal.ZERO;
        }

        // Compounds monthly. For a positive rate, twelve months give the same factor as one year
        // at the annual rate, up to the 12-place rounding of the monthly rate.
        BigDecimal monthlyRate = calculateGeometricMonthlyRate(annualRate);
        BigDecimal factor = BigDecimal.ONE
                .add(monthlyRate)
                .pow(months);

        return baseAmount.multiply(factor).setScale(2,
                RoundingMode.HALF_UP);
    }

    /**
     * Kombiniert zwei Wachstumsraten exakt multiplikativ.
     */
    public static BigDecimal combineRates(BigDecimal rateA, BigDecimal rateB) {
        // A null rate counts as no growth. For 0.02 and 0.03, 1.02 × 1.03 − 1 = 0.0506, held at
        // twelve places.
        BigDecimal factorA = rateA != null ? BigDecimal.ONE.add(rateA) : BigDecimal.ONE;
        BigDecimal factorB = rateB != null ? BigDecimal.ONE.add(rateB) : BigDecimal.ONE;
        return factorA.multiply(factorB).subtract(BigDecimal.ONE)
                .setScale(ScalePolicy.INTERNAL_RATE_SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Berechnet den exakten geometrischen Monatssatz aus einem effektiven Jahressatz.
     * Die zwölfte Wurzel wird dezimalgenau über eine 12-Potenz-Prüfung bestimmt.
     */
    public static BigDecimal calculateGeometricMonthlyRate(BigDecimal annualRate) {
        // Zero or null returns ZERO at scale 0 and is never cached.
        if (annualRate == null || annualRate.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }

        BigDecimal rateKey = annualRate.stripTrailingZeros();
        // Only the lookup is locked. Two threads may compute the same key at once, and the later
        // put stores an identical result.
        synchronized (MONTHLY_RATES) {
            BigDecimal cached = MONTHLY_RATES.get(rateKey);
            if (cached != null) {
                return cached;
            }
        }

        BigDecimal annualFactor = BigDecimal.ONE.add(annualRate);
        // A rate of −1 or below has no real root; −1 at scale 12 is returned and not cached.
        if (annualFactor.signum() <= 0) {
            return BigDecimal.ONE.negate().setScale(12);
        }

        // 144 is 12 × 12, so the integer twelfth root of factor × 10^144 is the monthly factor ×
        // 10^12, with twelve decimal places.
        int scale = 144;
        BigDecimal scaledFactor = annualFactor.scaleByPowerOfTen(scale);
        // Truncates any digits past 144 decimals; the rounding test below uses the untruncated
        // scaledFactor.
        BigInteger factor = scaledFactor.toBigInteger();
        BigInteger unit = BigInteger.TEN.pow(scale / 12);
        // Double estimate of the root. For 1.02 it is about 1.00165158 × 10^12. The 9.0e15 bound
        // keeps it under 2^53, where doubles hold whole numbers exactly.
        double base = Math.pow(annualFactor.doubleValue(), 1.0 / 12.0) * unit.doubleValue();
        BigInteger root = Double.isFinite(base) && base >= 0.0 && base < 9.0e15
                ? BigDecimal.valueOf(base).toBigInteger()
                : null;

        // The estimate is kept only if root^12 ≤ factor < (root+1)^12, which is the exact floor;
        // otherwise the integer Newton search supplies it.
        if (root == null || root.pow(12).compareTo(factor) > 0
                || root.add(BigInteger.ONE).pow(12).compareTo(factor) <= 0) {
            root = floorTwelfthRoot(factor);
        }

        // Rundung: Vergleich des skalierten Faktors mit (root + 0.5)^12, skaliert mit 2^12
        BigDecimal max = new BigDecimal(root.shiftLeft(1).add(BigInteger.ONE).pow(12));
        // (2·root+1)^12 equals 4096·(root+0.5)^12, so scaling the factor by 4096 tests the halfway
        // point without fractions. Above it, the root rounds up.
        int compare = scaledFactor.multiply(BigDecimal.valueOf(4096L))
                .compareTo(max);
        // An exact tie rounds up for a positive rate and down for a negative one.
        if (compare > 0 || (compare == 0 && annualRate.signum() >= 0)) {
            root = root.add(BigInteger.ONE);
        }

        // Restores twelve decimals and subtracts one; for 0.02 this is about 0.0016516.
        BigDecimal result = new BigDecimal(root, scale / 12).subtract(BigDecimal.ONE);
        synchronized (MONTHLY_RATES) {
            // At 512 entries the whole cache is emptied before the new entry goes in.
            if (MONTHLY_RATES.size() >= 512) {
                MONTHLY_RATES.clear();
            }
            MONTHLY_RATES.put(rateKey, result);
        }
        return result;
    }

    /**
     * Integer Newton iteration for the floor of the twelfth root. The caller only passes values of
     * zero or more; 0 and 1 are their own roots.
     */
    private static BigInteger floorTwelfthRoot(BigInteger value) {
        if (value.compareTo(BigInteger.TWO) < 0) return value;
        // Starts at 2^ceil(bits/12), which is at least the true root, so the iteration falls
        // toward it.
        BigInteger root = BigInteger.ONE.shiftLeft((value.bitLength() + 11) / 12);
        for (;;) {
            // Newton step for x^12: next = (11·r + value / r^11) / 12.
            BigInteger next = root.multiply(BigInteger.valueOf(11))
                    .add(value.divide(root.pow(11)))
                    .divide(BigInteger.valueOf(12));
            // Once the step stops falling, the two loops correct any off-by-one, so the root
            // satisfies root^12 ≤ value < (root+1)^12.
            if (next.compareTo(root) >= 0) {
                while (root.pow(12).compareTo(value) > 0) root = root.subtract(BigInteger.ONE);
                while (root.add(BigInteger.ONE).pow(12).compareTo(value) <= 0) root = root.add(BigInteger.ONE);
                return root;
            }
            root = next;
        }
    }

    /**
     * Expects inflationRate as a factor but growthRate as a percent. Inflation counts only when
     * linked. Linked 0.01 with growth 2 gives 1.01 × 1.02 − 1 = 0.0302.
     */
    public static BigDecimal getEffectiveEscalationRate(boolean isInflationLinked, BigDecimal growthRate,
                                                        BigDecimal inflationRate) {
        BigDecimal inflation = isInflationLinked && inflationRate != null ? inflationRate : BigDecimal.ZERO;
        BigDecimal genericGrowth = growthRate != null ? FinanceMathUtil.percentToFactor(growthRate) : BigDecimal.ZERO;
        return combineRates(inflation, genericGrowth);
    }

    /**
     * Like applyMonthlyInflation, but the month count is a long, narrowed to int for pow.
     */
    public static BigDecimal calculateEscalatedAmount(BigDecimal baseAmount, BigDecimal annualRate, long months) {
        if (baseAmount == null || baseAmount.signum() == 0 || months <= 0 || annualRate == null || annualRate.signum() == 0) {
            return baseAmount != null ? baseAmount : BigDecimal.ZERO;
        }
        BigDecimal monthlyRate = calculateGeometricMonthlyRate(annualRate);
        BigDecimal factor = BigDecimal.ONE.add(monthlyRate)
                .pow((int) months);
        return baseAmount.multiply(factor).setScale(2, RoundingMode.HALF_UP);
    }

    public static BigDecimal calculateEscalatedAmount(BigDecimal amount, EscalationParameters escalation,
                                                      BigDecimal scenarioInflationRate, LocalDate startDate, LocalDate currentDate) {
        // Without escalation settings the amount passes through unchanged.
        if (escalation == null) return amount != null ? amount : BigDecimal.ZERO;
        return calculateEscalatedAmount(amount, escalation.isInflationLinked(), escalation.getGrowthRate(),
                scenarioInflationRate, startDate, currentDate);
    }

    public static BigDecimal calculateEscalatedAmount(BigDecimal amount,
                                                      boolean isInflationLinked,
                                                      BigDecimal growthRate,
                                                      BigDecimal scenarioInflationRate,
                                                      LocalDate startDate,
                                                      LocalDate currentDate) {
        if (amount == null || amount.signum() == 0 || startDate == null || currentDate == null) {
            return amount != null ? amount : BigDecimal.ZERO;
        }

        BigDecimal totalAnnualRate = getEffectiveEscalationRate(isInflationLinked, growthRate, scenarioInflationRate);
        if (totalAnnualRate.signum() != 0) {
            // Both dates move to day 1, so whole calendar months count. Jan 31 to Feb 1 is one
            // month; Jan 1 to Jan 31 is none.
            long months = ChronoUnit.MONTHS.between(
                    startDate.withDayOfMonth(1),
                    currentDate.withDayOfMonth(1));
            // Zero or negative spans, where the current date is not after the start month, return
            // the amount unchanged.
            if (months > 0) {
                return calculateEscalatedAmount(amount, totalAnnualRate, months);
            }
        }
        return amount;
    }
}
