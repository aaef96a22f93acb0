package ch.horizon.shell.layout;

import com.vaadin.flow.component.Component;

import java.util.Optional;

/**
 * Contributes a compact action to the user footer of the application shell. Discovered as a Spring
 * bean; an empty result removes the action without affecting the default profile and logout items.
 */
public interface UserFooterActionProvider {

    Optional<Component> createUserFooterAction();

    /**
     * Providers land in the help area unless they override this, as the theme selector does.
     */
    default UserFooterActionPlacement getPlacement() {
        return UserFooterActionPlacement.HELP;
    }
}
