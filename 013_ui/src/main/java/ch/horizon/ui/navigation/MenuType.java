/*
 * Names the two menus an entry can belong to; MenuEntry defaults to MAIN.
 */
package ch.horizon.ui.navigation;

public enum MenuType {
    MAIN,
    USER
}
