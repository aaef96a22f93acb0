/*
 * Lets the signed-in user view and edit their own profile. The edited entity is the user returned
 * by SecurityService. Editing happens in a UserProfileForm built with UserService, and saving
 * persists through UserService and then resets the editor.
 */
package ch.horizon.ui.user.view;

import ch.horizon.shell.layout.AdminLayout;
import ch.horizon.shell.security.SecurityService;
import ch.horizon.shell.view.FlowWorkbenchProfileView;
import ch.horizon.ui.navigation.MenuEntry;
import ch.horizon.ui.navigation.MenuType;
import ch.horizon.ui.navigation.NavigationService;
import ch.horizon.ui.user.form.UserProfileForm;
import ch.horizon.user.model.User;
import ch.horizon.user.service.UserService;

import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Vaadin view for displaying and editing user profiles.
 *
 * <p>This view extends {@link FlowWorkbenchProfileView} to provide
 * user profile management functionality.</p>
 */
@Component
@Scope("prototype")
@Route(value = "user-profile", layout = AdminLayout.class)
@RolesAllowed({ "ADMIN", "USER" })
@MenuEntry(icon = VaadinIcon.USER, titleKey = "admin.layout.menu.user-profile", order = 20,
		type = MenuType.USER)
public class UserProfileView extends FlowWorkbenchProfileView<User, UserProfileForm> {

	private static final String I18N_PREFIX_VIEW = "profile.view.";
	private final UserService userService;

	public UserProfileView(SecurityService securityService, UserService userService, NavigationService navigationService) {
		super(securityService, navigationService);
		this.userService = userService;
		// This runs after userService is assigned, so anything it triggers that calls createForm
		// passes a non-null service to the form.
		initialize();
	}

	protected String getHeaderIllustrationPath() {
		return "horizon-theme/user/images/header-profile.webp";
	}

	@Override
	protected UserProfileForm createForm() {
		return new UserProfileForm(userService);
	}

	protected String getWorkbenchName() {
		return "userprofile";
	}

	@Override
	protected User loadEntity(SecurityService securityService) {
		// The profile is always the current user's own record, never one chosen by route or
		// parameter.
		return securityService.getUser();
	}

	@Override
	protected void saveEntity(User entity) {
		userService.saveEntity(entity);
		// The editor is reset only after the save call returns; if saveEntity throws, this line is
		// skipped.
		resetEditor();
	}

	public String getI18nPrefix() {
		return I18N_PREFIX_VIEW;
	}
}
