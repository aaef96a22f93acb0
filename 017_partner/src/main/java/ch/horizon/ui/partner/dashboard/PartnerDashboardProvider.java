/*
 * Builds the partner summary tile for the dashboard. The tile is a card with a translated title
 * and two compact KPI metrics holding the company and contact counts from the services. It also
 * carries navigation buttons, each shown only when the current user may open its view. Both access
 * checks go through the annotation checker, and the same checks decide whether the tile is offered
 * at all. Labels come from the current UI's translation, so building the tile needs a current UI
 * on the calling thread.
 */
package ch.horizon.ui.partner.dashboard;

import ch.horizon.partner.service.CompanyService;
import ch.horizon.partner.service.ContactService;
import ch.horizon.ui.base.components.KpiCard;
import ch.horizon.ui.base.dashboard.DashboardStatProvider;
import ch.horizon.ui.base.dashboard.DashboardTileSize;
import ch.horizon.ui.navigation.NavigationService;
import ch.horizon.ui.partner.view.CompanyView;
import ch.horizon.ui.partner.view.ContactView;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.server.auth.AccessAnnotationChecker;

import org.springframework.stereotype.Service;

@Service
public class PartnerDashboardProvider implements DashboardStatProvider {

	private final CompanyService companyService;
	private final ContactService contactService;
	private final AccessAnnotationChecker accessChecker;
	private final NavigationService navigationService;

	public PartnerDashboardProvider(
			CompanyService companyService,
			ContactService contactService,
			AccessAnnotationChecker accessChecker,
			NavigationService navigationService) {
		this.companyService = companyService;
		this.contactService = contactService;
		this.accessChecker = accessChecker;
		this.navigationService = navigationService;
	}

	@Override
	public Component getStatComponent() {
		// The tile is assembled from a header, a metrics row and an optional actions row, and the
		// CSS class names tie each part to the dashboard stylesheet.
		Div tile = new Div();
		tile.addClassNames("dashboard-module-card", "dashboard-partner-summary-card");

		Div header = new Div();
		header.addClassName("dashboard-module-card-header");

		Div titleBlock = new Div();
		titleBlock.addClassName("dashboard-module-card-title-block");

		Span title = new Span(text("dashboard.partner.title"));
		title.addClassName("dashboard-module-card-title");
		titleBlock.add(title);
		header.add(titleBlock);

		Div metrics = new Div();
		metrics.addClassName("dashboard-module-metrics");
		// Counts are queried every time the component is built, so they reflect the data at render
		// time; String.valueOf turns a count such as 42 into "42" for the KPI card.
		metrics.add(metric(VaadinIcon.ACADEMY_CAP, text("dashboard.partner.companies"),
				String.valueOf(companyService.countEntity())));
		metrics.add(metric(VaadinIcon.USER, text("dashboard.partner.contacts"),
				String.valueOf(contactService.countEntity())));

		Div actions = new Div();
		actions.addClassName("dashboard-module-actions");

		// Each button is added only when the checker allows its target view; companies gets the
		// primary style and contacts the tertiary one.
		if (canAccessCompanies()) {
			Button openCompanies = new Button(text("dashboard.partner.open-companies"), VaadinIcon.ARROW_RIGHT.create());
			openCompanies.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
			// Clicking hands the view class to the navigation service rather than navigating
			// through the UI directly.
			openCompanies.addClickListener(event -> navigationService.navigate(CompanyView.class));
			actions.add(openCompanies);
		}
		if (canAccessContacts()) {
			Button openContacts = new Button(text("dashboard.partner.open-contacts"), VaadinIcon.ARROW_RIGHT.create());
			openContacts.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
			openContacts.addClickListener(event -> navigationService.navigate(ContactView.class));
			actions.add(openContacts);
		}

		tile.add(header, metrics);
		// When neither view is accessible the actions container stays empty and is left out
		// entirely, so no blank action row is rendered.
		if (actions.getComponentCount() > 0) {
			tile.add(actions);
		}
		return tile;
	}

	@Override
	public boolean hasAccess() {
		// Access to either view is enough, and the tile then still shows both counts, not only the
		// one whose view is reachable.
		return canAccessCompanies() || canAccessContacts();
	}

	@Override
	public String getFeatureKey() {
		return "PARTNER";
	}

	@Override
	public Class<? extends Component> getRequiredMenuViewClass() {
		return null;
	}

	@Override
	public DashboardTileSize getTileSize() {
		return DashboardTileSize.WIDE;
	}

	@Override
	public int getOrder() {
		return 10;
	}

	private Component metric(VaadinIcon icon, String label, String value) {
		// Each metric is a compact KPI card, with an extra class on its content so it can shrink
		// inside the metrics row.
		KpiCard card = new KpiCard(icon, label, value)
				.withCompact(true);
		card.getContent().addClassName("kpi-card-min-width-zero");
		return card;
	}

	private boolean canAccessCompanies() {
		// AccessAnnotationChecker evaluates the security annotations on the view class against the
		// current user.
		return accessChecker.hasAccess(CompanyView.class);
	}

	private boolean canAccessContacts() {
		return accessChecker.hasAccess(ContactView.class);
	}

	private String text(String key) {
		// Resolves the key through the current UI; UI.getCurrent() is null outside a UI thread,
		// which would make this call fail.
		return UI.getCurrent().getTranslation(key);
	}
}
