/*
 * A Spring service that contributes the theme selector to the account area of the user footer. It
 * returns an empty Optional when the enabled property is false; otherwise it creates a menu-style
 * selector with footer styling.
 */
package ch.horizon.shell.layout;

import com.vaadin.flow.component.Component;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

/** Provides the shared theme selector as an account footer action. */
@Service
@Order(100)
public class ThemePreferenceSelectorProvider implements UserFooterActionProvider {

    public static final String ENABLED_PROPERTY = "horizon.ui.theme-selector.enabled";

    /**
     * Defaults to true when the property is missing; the field initializer also covers instances
     * created without Spring injection.
     */
    @Value("${" + ENABLED_PROPERTY + ":true}")
    private boolean themePreferenceSelectorEnabled = true;

    @Override
    public UserFooterActionPlacement getPlacement() {
        return UserFooterActionPlacement.ACCOUNT;
    }

    @Override
    public Optional<Component> createUserFooterAction() {
        if (!isThemePreferenceSelectorEnabled()) {
            return Optional.empty();
        }
        ThemePreferenceSelector selector =
                new ThemePreferenceSelector(
                        ch.horizon.ui.base.theme.ThemePreferenceSelector.Presentation.MENU);
        selector.addClassName("user-footer-theme-preference-selector");
        // The compact trigger gets the same class as the other footer actions.
        selector.getCompactTrigger().addClassName("user-footer-action");
        return Optional.of(selector);
    }

    /**
     * Subclasses can override this check to decide about the selector without using the property.
     */
    protected boolean isThemePreferenceSelectorEnabled() {
        return themePreferenceSelectorEnabled;
    }
}
