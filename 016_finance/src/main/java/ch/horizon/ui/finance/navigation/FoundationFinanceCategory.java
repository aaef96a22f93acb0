/*
 * Empty Div declaring the my-finances menu entry with a wallet icon, order 60, four feature keys,
 * and the ADMIN and USER roles.
 */
package ch.horizon.ui.finance.navigation;

import ch.horizon.ui.navigation.MenuEntry;

import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.icon.VaadinIcon;

import jakarta.annotation.security.RolesAllowed;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Its title key is the one that BudgetFinanceCategory names as parentTitleKey.
 */
@Component
@Scope("prototype")
@MenuEntry(
	titleKey = "finance.layout.menu.my-finances", 
	icon = VaadinIcon.WALLET, 
    order = 60,
    featureKeys = {
		"FINANCE_BUDGET",
		"FINANCE_PORTFOLIO",
		"FINANCE_RETIREMENT_PROJECTION",
		"FINANCE_COCKPIT"
	}
)
@RolesAllowed({"ADMIN", "USER"})
public class FoundationFinanceCategory extends Div {
}
