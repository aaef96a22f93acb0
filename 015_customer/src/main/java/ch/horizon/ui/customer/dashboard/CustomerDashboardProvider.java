/*
 * Supplies the customer statistic tile for the dashboard. It builds the tile from the customer
 * service with a translated caption and the group icon. It shows the tile only when the current
 * user may open CustomerView, and ties the tile to that same view as its required menu entry.
 */
package ch.horizon.ui.customer.dashboard;

import ch.horizon.customer.service.CustomerService;
import ch.horizon.ui.base.dashboard.AbstractEntityStatProvider;
import ch.horizon.ui.customer.view.CustomerView;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.server.auth.AccessAnnotationChecker;

import org.springframework.stereotype.Service;

/**
 * Dashboard provider for customer statistics.
 */
@Service
public class CustomerDashboardProvider extends AbstractEntityStatProvider {

    private final CustomerService service;
    private final AccessAnnotationChecker accessChecker;

    /**
     * Constructs the dashboard provider.
     *
     * @param service the customer service
     * @param accessChecker the access checker
     */
    public CustomerDashboardProvider(CustomerService service, AccessAnnotationChecker accessChecker) {
        this.service = service;
        this.accessChecker = accessChecker;
        // "CUSTOMER" is the same feature key declared in CustomerView's MenuEntry annotation, so
        // renaming one without the other separates the tile from the menu feature.
        setFeatureKey("CUSTOMER");
    }

    @Override
    public Component getStatComponent() {
        // UI.getCurrent() is only set on a thread bound to a Vaadin UI, so this method must be
        // called while a UI request is being handled.
        return createStatComponent(
                service,
                UI.getCurrent().getTranslation("dashboard.view.stats.customers"),
                VaadinIcon.GROUP);
    }

    @Override
    public boolean hasAccess() {
        // Access follows the security annotations on CustomerView, currently role USER, so
        // changing the view's roles also changes who sees this tile.
        return accessChecker.hasAccess(CustomerView.class);
    }

    @Override
    public Class<? extends Component> getRequiredMenuViewClass() {
        return CustomerView.class;
    }

    @Override
    public int getOrder() {
        return 30;
    }
}
