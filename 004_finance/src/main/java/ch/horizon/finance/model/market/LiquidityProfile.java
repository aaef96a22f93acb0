/*
 * Lists five liquidity profiles and maps each to a sort priority in steps of ten.
 */
package ch.horizon.finance.model.market;

public enum LiquidityProfile {

    DAILY,
    WEEKLY,
    MONTHLY,
    QUARTERLY,
    LONG_TERM;

    public static final String I18N_PREFIX = "liquidityprofile.";

    /** Lower number = more liquid. */
    public int getPriority() {
        // The switch has no default, so adding a constant without a case stops compilation.
        return switch (this) {
            case DAILY -> 10;
            case WEEKLY -> 20;
            case MONTHLY -> 30;
            case QUARTERLY -> 40;
            case LONG_TERM -> 50;
        };
    }
}
