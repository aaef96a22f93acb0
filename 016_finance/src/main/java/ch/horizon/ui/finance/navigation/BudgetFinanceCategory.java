/*
 * Empty Div declaring the budget menu entry with order 15, one feature key, and the ADMIN and USER
 * roles.
 */
package ch.horizon.ui.finance.navigation;

import ch.horizon.ui.navigation.MenuEntry;

import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.icon.VaadinIcon;

import jakarta.annotation.security.RolesAllowed;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * parentTitleKey equals the title key declared by FoundationFinanceCategory, which places this
 * entry under that one.
 */
@Component
@Scope("prototype")
@MenuEntry(
	titleKey = "finance.layout.menu.budget",
	icon = VaadinIcon.MONEY, 
    order = 15,
    featureKey = "FINANCE_BUDGET",
	parentTitleKey = "finance.layout.menu.my-finances"
)
@RolesAllowed({"ADMIN", "USER"})
public class BudgetFinanceCategory extends Div {
}
