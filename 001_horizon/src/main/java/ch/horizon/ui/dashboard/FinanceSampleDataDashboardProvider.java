/*
 * Dashboard card for the FINFLOW app, offered only to logged-in users who have no sample data and
 * no portfolios. The card is built hidden; on attach it reads a per-tenant dismissal flag from
 * browser local storage and shows itself only when the flag is not set. Closing the card, or
 * choosing to start with one's own data, stores the flag and hides the card together with its tile
 * wrapper. The sample-data button opens the shared dialog and passes it a callback that redraws
 * the first dashboard in the current UI.
 */
package ch.horizon.ui.dashboard;

import ch.horizon.core.common.model.AppIdentifier;
import ch.horizon.finance.domain.portfolio.PortfolioSearch;
import ch.horizon.finance.service.portfolio.PortfolioService;
import ch.horizon.finance.service.sampledata.FinanceSampleDataService;
import ch.horizon.shell.security.SecurityService;
import ch.horizon.ui.base.dashboard.DashboardContent;
import ch.horizon.ui.base.dashboard.DashboardStatProvider;
import ch.horizon.ui.base.dashboard.DashboardTileSize;
import ch.horizon.ui.base.storage.LocalStorageFlagStore;
import ch.horizon.ui.dialog.FinanceSampleDataDialogFactory;
import ch.horizon.ui.finance.view.portfolio.PortfolioView;
import ch.horizon.user.model.User;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.router.QueryParameters;

import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Dashboard card that offers users without data either sample data or a start with their own portfolio.
 */
@Service
public class FinanceSampleDataDashboardProvider implements DashboardStatProvider {

	/**
	 * A full key looks like this prefix + "7.dismissed" for tenant id 7.
	 */
	private static final String DISMISSED_STORAGE_KEY_PREFIX = "horizon.finflow.sample-data-onboarding.";
	private final FinanceSampleDataService sampleDataService;
	private final PortfolioService portfolioService;
	private final SecurityService securityService;
	private final FinanceSampleDataDialogFactory dialogFactory;

	public FinanceSampleDataDashboardProvider(FinanceSampleDataService sampleDataService,
			PortfolioService portfolioService, SecurityService securityService,
			FinanceSampleDataDialogFactory dialogFactory) {
		this.sampleDataService = sampleDataService;
		this.portfolioService = portfolioService;
		this.securityService = securityService;
		this.dialogFactory = dialogFactory;
	}

	@Override
	public DashboardContent getDashboardContent() {
		// No body is supplied here; all of the card's markup comes from getStatComponent.
		return DashboardContent.body(null);
	}

	/**
	 * Builds the complete card hidden; it becomes visible once the stored dismissal flag has been read from the
	 * browser's local storage.
	 */
	@Override
	public Component getStatComponent() {
		// The user is read once and captured by the click and attach listeners, which build the
		// storage key from it.
		final User user = securityService.getUser();
		final var onboarding = new Div();
		onboarding.addClassNames("dashboard-module-card", "dashboard-sample-data-onboarding");

		final var header = new Div();
		header.addClassName("dashboard-module-card-header");
		final var titleBlock = new Div();
		titleBlock.addClassName("dashboard-module-card-title-block");
		final var eyebrow = new Span(text("sample.data.onboarding.eyebrow"));
		eyebrow.addClassName("dashboard-sample-data-onboarding__eyebrow");
		final var title = new Span(text("sample.data.onboarding.title"));
		title.addClassName("dashboard-module-card-title");
		titleBlock.add(eyebrow, title);

		final var dismiss = new Button(VaadinIcon.CLOSE.create());
		dismiss.addThemeVariants(ButtonVariant.LUMO_TERTIARY, ButtonVariant.LUMO_ICON);
		dismiss.addClassName("dashboard-sample-data-onboarding__dismiss");
		final String dismissLabel = text("sample.data.onboarding.dismiss");
		dismiss.setAriaLabel(dismissLabel);
		dismiss.setTooltipText(dismissLabel);
		dismiss.addClickListener(event -> dismiss(onboarding, user));
		header.add(titleBlock, dismiss);

		final var copy = new Paragraph(text("sample.data.onboarding.copy"));
		copy.addClassName("dashboard-module-card-insight");

		final var actions = new Div();
		actions.addClassName("dashboard-module-actions");
		final var trySampleData = new Button(text("sample.data.onboarding.action.sample"), VaadinIcon.DATABASE.create());
		trySampleData.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
		trySampleData.addClickListener(event -> dialogFactory.open(this::refreshCurrentDashboard));

		final var startOwnData = new Button(text("sample.data.onboarding.action.own"), VaadinIcon.PLUS.create());
		startOwnData.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
		// If the button is no longer attached to a UI, the click does nothing.
		startOwnData.addClickListener(event -> event.getSource().getUI()
				.ifPresent(ui -> startWithOwnData(onboarding, user, ui)));
		actions.add(trySampleData, startOwnData);

		onboarding.add(header, copy, actions);
		// Stays hidden until the local-storage read answers, so a dismissed card is never briefly
		// shown.
		onboarding.setVisible(false);
		onboarding.addAttachListener(event -> LocalStorageFlagStore.read(event.getUI(),
				storageKey(user), dismissed -> setOnboardingVisible(onboarding, !dismissed)));
		return onboarding;
	}

	private void dismiss(Div onboarding, User user) {
		// The flag is stored only while the card is attached, but the card is hidden in either
		// case.
		onboarding.getUI().ifPresent(ui -> LocalStorageFlagStore.store(ui, storageKey(user), true));
		setOnboardingVisible(onboarding, false);
	}

	/** Dismisses the card and opens the portfolio view in create mode. */
	private void startWithOwnData(Div onboarding, User user, com.vaadin.flow.component.UI ui) {
		dismiss(onboarding, user);
		// The create action is passed as the query parameter action=create.
		ui.navigate(PortfolioView.class, QueryParameters.simple(Map.of("action", "create")));
	}

	private void setOnboardingVisible(Div onboarding, boolean visible) {
		// The card's own visibility is set first.
		onboarding.setVisible(visible);
		// The surrounding tile wrapper is shown or hidden together with the card.
		onboarding.getParent().ifPresent(parent -> parent.setVisible(visible));
	}

	/** The dismissed flag is stored per tenant. */
	private String storageKey(User user) {
		// A missing user, tenant or tenant id maps to "unknown", so all such users share one
		// dismissal flag.
		final var tenantId = user != null && user.getTenant() != null ? user.getTenant().getId() : null;
		return DISMISSED_STORAGE_KEY_PREFIX + (tenantId == null ? "unknown" : tenantId) + ".dismissed";
	}

	private void refreshCurrentDashboard() {
		final var ui = UI.getCurrent();
		// Without a current UI the callback does nothing.
		if (ui != null) {
			FinanceSampleDataUiSupport.refreshDashboard(ui);
		}
	}

	@Override
	public boolean isCompatible(String appId) {
		// Limits the card to the FINFLOW app.
		return AppIdentifier.FINFLOW.getId().equals(appId);
	}

	@Override
	public String getFeatureKey() {
		return "DASHBOARD";
	}

	@Override
	public DashboardTileSize getTileSize() {
		return DashboardTileSize.WIDE;
	}

	@Override
	public int getOrder() {
		// Position value of this card among the dashboard providers.
		return 2;
	}

	@Override
	public boolean hasAccess() {
		if (!securityService.isLoggedIn()) {
			return false;
		}
		final User user = securityService.getUser();
		// Needs both checks: no sample data for the user and a portfolio count of exactly zero for
		// an unfilled PortfolioSearch.
		return !sampleDataService.hasSampleData(user) && portfolioService.countEntity(new PortfolioSearch()) == 0L;
	}

	private String text(String key) {
		final var ui = UI.getCurrent();
		// Falls back to the raw key when no UI is current.
		return ui != null ? ui.getTranslation(key) : key;
	}
}
