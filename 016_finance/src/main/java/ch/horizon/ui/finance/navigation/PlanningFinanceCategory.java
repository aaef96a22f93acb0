package ch.horizon.ui.finance.navigation;

import ch.horizon.ui.navigation.MenuEntry;

import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.icon.VaadinIcon;

import jakarta.annotation.security.RolesAllowed;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Zukunftsbezogene Kategorie für Projektionen und strategische Planung.
 */
@Component
@Scope("prototype")
@MenuEntry(
	titleKey = "finance.layout.menu.planning", 
	icon = VaadinIcon.CALENDAR, 
    order = 90,
    featureKeys = {
		"FINANCE_RETIREMENT_PROJECTION",
		"FINANCE_COCKPIT"
	}
)
@RolesAllowed({"ADMIN", "USER"})
public class PlanningFinanceCategory extends Div {
}
