package ch.horizon.system.ui.navigation;

import ch.horizon.ui.navigation.MenuEntry;

import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.icon.VaadinIcon;

import jakarta.annotation.security.RolesAllowed;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Empty top-level navigation category "Versions".
 * Serves purely as a section header in the nav tree.
 */
@Component
@Scope("prototype")
@MenuEntry(titleKey = "admin.layout.menu.versions", icon = VaadinIcon.ARCHIVE, order = 110, featureKey = "SYSTEM")
@RolesAllowed("ADMIN")
public class VersionsCategory extends Div {
}
