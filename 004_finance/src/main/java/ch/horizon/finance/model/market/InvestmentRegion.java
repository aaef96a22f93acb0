/*
 * Lists six investment regions plus the prefix used for their i18n keys.
 */
package ch.horizon.finance.model.market;

public enum InvestmentRegion {

    GLOBAL,
    NORTH_AMERICA,
    EUROPE,
    DACH,
    EMERGING_MARKETS,
    ASIA_PACIFIC;

    public static final String I18N_PREFIX = "investmentregion.";
}
