/*
 * Empty Div declaring a menu entry under an admin title key, with order 510 and the single feature
 * key FINANCE_REGULATORY.
 */
package ch.horizon.ui.finance.navigation;

import ch.horizon.ui.navigation.MenuEntry;

import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.icon.VaadinIcon;

import jakarta.annotation.security.RolesAllowed;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Unlike the other finance entries in this package, only the ADMIN role is listed.
 */
@Component
@Scope("prototype")
@MenuEntry(
	titleKey = "admin.layout.menu.finance", 
	icon = VaadinIcon.MONEY,
	order = 510,
	featureKey = "FINANCE_REGULATORY"
)
@RolesAllowed({"ADMIN"})
public class FinanceCategory extends Div {}
