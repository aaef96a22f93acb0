package ch.horizon.ui.partner.navigation;

import ch.horizon.ui.navigation.MenuEntry;

import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.icon.VaadinIcon;

import jakarta.annotation.security.RolesAllowed;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Marker component used only to define the Partner category in the main menu.
 */
@Component
@Scope("prototype")
@MenuEntry(
    titleKey = "admin.layout.menu.partner",
    icon = VaadinIcon.HANDSHAKE,
    order = 30,
    featureKey = "PARTNER"
)
@RolesAllowed("USER")
public class PartnerCategory extends Div {
}
