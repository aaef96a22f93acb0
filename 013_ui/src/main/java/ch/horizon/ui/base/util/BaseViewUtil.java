/*
 * Builds page titles by prefixing a tab name with a fixed label.
 */
package ch.horizon.ui.base.util;

public class BaseViewUtil {

    public static String getPageTitle(String tabName){
        return "Horizon Portal | " + tabName;
    }
}
