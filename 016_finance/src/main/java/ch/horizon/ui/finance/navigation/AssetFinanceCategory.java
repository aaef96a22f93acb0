/*
 * Empty Div whose annotations alone declare a menu entry with the analysis title key, a pie-chart
 * icon, order 80, three finance feature keys, and the ADMIN and USER roles.
 */
package ch.horizon.ui.finance.navigation;

import ch.horizon.ui.navigation.MenuEntry;

import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.icon.VaadinIcon;

import jakarta.annotation.security.RolesAllowed;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@MenuEntry(titleKey = "finance.layout.menu.analysis", icon = VaadinIcon.PIE_CHART, order = 80, featureKeys = {
    "FINANCE_BUDGET",
    "FINANCE_PORTFOLIO",
    "FINANCE_MONEY_FLOW_DIAGRAM"
})
@RolesAllowed({"ADMIN", "USER"})
public class AssetFinanceCategory extends Div {
}
