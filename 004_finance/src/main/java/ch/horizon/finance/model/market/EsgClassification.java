/*
 * Enumerates three ESG classifications and the prefix for their i18n keys.
 */
package ch.horizon.finance.model.market;

public enum EsgClassification {

    NON_ESG,
    SUSTAINABLE_CHARACTERISTICS,
    SUSTAINABLE_INVESTMENT;

    public static final String I18N_PREFIX = "esgclassification.";
}
