/*
 * Supplies the users tile for the dashboard. getStatComponent builds the tile from UserService
 * with a translated label and the users icon. hasAccess and getRequiredMenuViewClass both point at
 * UserAdminView, so the tile follows the same access annotations as that admin view.
 */
package ch.horizon.ui.user.dashboard;

import ch.horizon.ui.base.dashboard.AbstractEntityStatProvider;
import ch.horizon.ui.user.view.UserAdminView;
import ch.horizon.user.service.UserService;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.server.auth.AccessAnnotationChecker;

import org.springframework.stereotype.Service;

/**
 * Dashboard stat provider for users.
 */
@Service
public class UserDashboardProvider extends AbstractEntityStatProvider {

    private final UserService userService;
    private final AccessAnnotationChecker accessChecker;

    public UserDashboardProvider(UserService userService, AccessAnnotationChecker accessChecker) {
        this.userService = userService;
        this.accessChecker = accessChecker;
        setFeatureKey("USER");
    }

    public Component getStatComponent() {
        // UI.getCurrent() is used without a null check, so this has to run on a thread that has a
        // Vaadin UI bound to it.
        String label = UI.getCurrent().getTranslation("dashboard.view.stats.users");
        return createStatComponent(userService, label, VaadinIcon.USERS);
    }

    public boolean hasAccess() {
        // The access check reuses the annotations on UserAdminView instead of a separate rule, so
        // the tile and the view stay in step.
        return accessChecker.hasAccess(UserAdminView.class);
    }

    public Class<? extends Component> getRequiredMenuViewClass() {
        return UserAdminView.class;
    }

    public int getOrder() {
        return 70;
    }
}
