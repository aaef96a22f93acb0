/*
 * Holds four piecewise tax curves, each a sorted map from threshold to rate, for cantonal income,
 * federal income, wealth and pension withdrawal. The compact constructor passes every curve
 * through copyRequired, which rejects a null or empty curve and any null entry and rebuilds the
 * curve as a new TreeMap. currentBaseline builds its default curves and hands them to that same
 * constructor, so they pass the same checks and normalization.
 */
package ch.horizon.finance.dto.simulation;

import java.math.BigDecimal;
import java.util.TreeMap;

/**
 * Complete tax-curve set. Each component is a piecewise curve threshold-to-rate; the constructor
 * copies every curve and strips trailing zeros from its thresholds and rates.
 */
public record TaxCurveSet(TreeMap<BigDecimal, BigDecimal> incomeCantonal,
                          TreeMap<BigDecimal, BigDecimal> incomeFederal,
                          TreeMap<BigDecimal, BigDecimal> wealth,
                          TreeMap<BigDecimal, BigDecimal> pensionWithdrawal) {

    /**
     * Curves are checked in declaration order, so when several are invalid the exception names the
     * cantonal curve first, then federal, wealth and pension withdrawal.
     */
    public TaxCurveSet {
        incomeCantonal = copyRequired(incomeCantonal, "INCOME_CANTONAL");
        incomeFederal = copyRequired(incomeFederal, "INCOME_FEDERAL");
        wealth = copyRequired(wealth, "WEALTH");
        pensionWithdrawal = copyRequired(pensionWithdrawal, "PENSION_WITHDRAWAL");
    }

    /**
     * Current default curves for cantonal income, federal income, wealth and pension withdrawal.
     */
    public static TaxCurveSet currentBaseline() {
        // Every baseline curve starts with a point at threshold 0 and rate 0, and its thresholds
        // are inserted in ascending order, though the TreeMap would sort them anyway.
        var cantonal = new TreeMap<BigDecimal, BigDecimal>();
        cantonal.put(BigDecimal.ZERO, BigDecimal.ZERO);
        cantonal.put(new BigDecimal("20000"), new BigDecimal("1.5"));
        cantonal.put(new BigDecimal("50000"), new BigDecimal("5.0"));
        cantonal.put(new BigDecimal("100000"), new BigDecimal("8.0"));
        cantonal.put(new BigDecimal("250000"), new BigDecimal("12.0"));
        cantonal.put(new BigDecimal("500000"), new BigDecimal("15.0"));
        cantonal.put(new BigDecimal("1000000"), new BigDecimal("18.0"));

        var federal = new TreeMap<BigDecimal, BigDecimal>();
        federal.put(BigDecimal.ZERO, BigDecimal.ZERO);
        // Federal has a second zero-rate point at 14500, so its rate is 0 at both 0 and 14500,
        // before the 0.5 point at 50000.
        federal.put(new BigDecimal("14500"), BigDecimal.ZERO);
        federal.put(new BigDecimal("50000"), new BigDecimal("0.5"));
        federal.put(new BigDecimal("100000"), new BigDecimal("2.5"));
        federal.put(new BigDecimal("250000"), new BigDecimal("6.0"));
        federal.put(new BigDecimal("500000"), new BigDecimal("9.0"));
        federal.put(new BigDecimal("1000000"), new BigDecimal("11.5"));

        var wealth = new TreeMap<BigDecimal, BigDecimal>();
        wealth.put(BigDecimal.ZERO, BigDecimal.ZERO);
        wealth.put(new BigDecimal("200000"), new BigDecimal("0.05"));
        wealth.put(new BigDecimal("500000"), new BigDecimal("0.15"));
        wealth.put(new BigDecimal("2000000"), new BigDecimal("0.35"));
        wealth.put(new BigDecimal("5000000"), new BigDecimal("0.55"));

        var withdrawal = new TreeMap<BigDecimal, BigDecimal>();
        withdrawal.put(BigDecimal.ZERO, BigDecimal.ZERO);
        withdrawal.put(new BigDecimal("50000"), new BigDecimal("3.0"));
        withdrawal.put(new BigDecimal("150000"), new BigDecimal("5.0"));
        withdrawal.put(new BigDecimal("500000"), new BigDecimal("8.0"));
        withdrawal.put(new BigDecimal("1000000"), new BigDecimal("12.0"));

        return new TaxCurveSet(cantonal, federal, wealth, withdrawal);
    }

    /**
     * Returns a new map rather than the argument, so later changes to the caller's map do not
     * reach the record; rejecting empty curves guarantees at least one point per curve.
     */
    private static TreeMap<BigDecimal, BigDecimal> copyRequired(TreeMap<BigDecimal, BigDecimal> curve, String name) {
        if (curve == null || curve.isEmpty()) {
            throw new IllegalArgumentException("Tax curve " + name + " must not be empty.");
        }
        var normalized = new TreeMap<BigDecimal, BigDecimal>();
        curve.forEach((threshold, rate) -> {
            if (threshold == null || rate == null) {
                throw new IllegalArgumentException("Tax curve " + name + " must not contain null thresholds or rates.");
            }
            // Stripping changes scale only, not value: 20000 becomes 2E+4 and 5.0 becomes 5, so
            // toString shows 2E+4 while compareTo and toPlainString are unaffected. The new map
            // uses natural ordering even if the argument had a custom comparator.
            normalized.put(threshold.stripTrailingZeros(), rate.stripTrailingZeros());
        });
        return normalized;
    }
}
