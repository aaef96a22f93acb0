/*
 * Seven risk ratings declared from VERY_LOW to VERY_HIGH, plus an i18n key prefix.
 */
package ch.horizon.finance.model.market;

public enum RiskRating {

    VERY_LOW,
    LOW,
    LOW_MEDIUM,
    MEDIUM,
    MEDIUM_HIGH,
    HIGH,
    VERY_HIGH;

    public static final String I18N_PREFIX = "riskrating.";
}
