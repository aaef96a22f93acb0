/*
 * Empty Div registered as a prototype-scoped Spring bean whose annotations declare the
 * subscription menu entry: title key, icon, order 500, the SUBSCRIPTION feature key and ADMIN-only
 * access.
 */
package ch.horizon.ui.subscription.navigation;

import ch.horizon.ui.navigation.MenuEntry;

import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.icon.VaadinIcon;

import jakarta.annotation.security.RolesAllowed;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@MenuEntry(
    titleKey = "subscription.menu.title",
    icon = VaadinIcon.FILE_TEXT,
    order = 500,
    featureKey = "SUBSCRIPTION"
)
@RolesAllowed("ADMIN")
public class SubscriptionCategory extends Div {

}
