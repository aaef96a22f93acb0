/*
 * Lists five investment strategies plus the prefix used for their i18n keys.
 */
package ch.horizon.finance.model.market;

public enum InvestmentStrategy {

    GROWTH,
    VALUE,
    INCOME,
    TOTAL_RETURN,
    DEFENSIVE;

    public static final String I18N_PREFIX = "investmentstrategy.";
}
