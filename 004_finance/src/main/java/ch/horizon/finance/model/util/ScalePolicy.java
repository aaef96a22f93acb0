package ch.horizon.finance.model.util;

import java.math.RoundingMode;

/**
 * Canonical numeric scale and rounding policy for every finance domain.
 */
public final class ScalePolicy {

    /**
     * Money has 2 decimals, rates 10, monthly and combined rates 12; rates use the same half-up
     * rounding.
     */
    public static final int MONEY_SCALE = 2;
    public static final int RATE_SCALE = 10;
    public static final int INTERNAL_RATE_SCALE = 12;
    public static final RoundingMode MONEY_ROUNDING = RoundingMode.HALF_UP;

    private ScalePolicy() {}
}
