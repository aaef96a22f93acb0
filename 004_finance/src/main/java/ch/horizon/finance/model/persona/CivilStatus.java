/*
 * Lists six civil statuses plus the prefix used to build their i18n keys.
 */
package ch.horizon.finance.model.persona;

/** Civil status (Zivilstand). */
public enum CivilStatus {

    SINGLE,
    MARRIED,
    REGISTERED_PARTNERSHIP,
    COHABITATION,
    DIVORCED,
    WIDOWED;

    public static final String I18N_PREFIX = "civilstatus.";
}
