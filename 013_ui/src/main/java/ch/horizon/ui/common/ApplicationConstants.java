package ch.horizon.ui.common;

import ch.horizon.core.common.annotation.GeneratedExclude;

/**
 * Application-wide constants for UI layer.
 */
@GeneratedExclude
public class ApplicationConstants {

    /**
     * Full official product name.
     */
    public static final String cAPPLICATION_NAME = "Horizon Portal";

    /**
     * Short application label.
     */
    public static final String cAPPLICATION_NAME_SHORT = "Portal";

}
