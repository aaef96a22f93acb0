/*
 * Builds the portfolio tile for the dashboard from a presentation that PortfolioDashboardPresenter
 * derives from PortfolioService's dashboard summary. getStatComponent lays out a header with a
 * status badge, a guidance panel for any non-current status, three KPI metrics, chart visuals and,
 * for a current status only, default navigation buttons. getDashboardContent builds a presentation
 * the same way and hands it, the raw summary and the injected clock to PortfolioDashboardOverview.
 * Every label is resolved through the current UI's translations and falls back to the raw key when
 * no UI is bound. Only the chart host is rebuilt later, from a signal effect that fires when
 * privacy mode changes.
 */
package ch.horizon.ui.finance.dashboard;

import ch.horizon.finance.service.portfolio.PortfolioService;
import ch.horizon.ui.base.components.KpiCard;
import ch.horizon.ui.base.dashboard.DashboardContent;
import ch.horizon.ui.base.dashboard.DashboardStatProvider;
import ch.horizon.ui.base.dashboard.DashboardTileSize;
import ch.horizon.ui.base.util.BadgeUtil;
import ch.horizon.ui.base.util.FormatUtil;
import ch.horizon.ui.base.util.UIContext;
import ch.horizon.ui.finance.view.portfolio.PortfolioSummaryView;
import ch.horizon.ui.finance.view.portfolio.PortfolioView;
import ch.horizon.ui.navigation.NavigationService;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.badge.BadgeVariant;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.router.QueryParameters;
import com.vaadin.flow.server.auth.AccessAnnotationChecker;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.function.EffectAction;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Clock;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.stereotype.Service;

@Service
public class PortfolioSummaryDashboardProvider implements DashboardStatProvider {

    /**
     * Shared id that links the badge's aria-describedby to the guidance panel. Both are added only
     * when the status kind is not CURRENT, so whenever the attribute is set, the element it points
     * to is on the tile.
     */
    private static final String STATUS_DETAILS_ID = "dashboard-portfolio-status-details";

    private final PortfolioService portfolioService;
    private final AccessAnnotationChecker accessChecker;
    private final NavigationService navigationService;
    private final Clock clock;
    /**
     * Created once with the provider and reused by both getStatComponent and getDashboardContent,
     * so both views derive their figures through the same presenter logic.
     */
    private final PortfolioDashboardPresenter presenter = new PortfolioDashboardPresenter();

    public PortfolioSummaryDashboardProvider(
            PortfolioService portfolioService,
            AccessAnnotationChecker accessChecker,
            NavigationService navigationService,
            Clock clock) {
        this.portfolioService = portfolioService;
        this.clock = clock;
        this.accessChecker = accessChecker;
        this.navigationService = navigationService;
    }

    @Override
    public Component getStatComponent() {
        // Asset class labels are looked up by the lowercased constant name, so a constant FOO_BAR
        // yields the key assetclass.foo_bar. The two extra strings are the translated chart.other
        // and chart.unnamed labels that the presenter receives.
        var presentation = presenter.present(
            portfolioService.getDashboardSummary(),
            assetClass -> text("assetclass." + assetClass.name().toLowerCase()),
            text("dashboard.portfolio.chart.other"),
            text("dashboard.portfolio.chart.unnamed"));

        var tile = new Div();
        tile.addClassNames("dashboard-module-card", "dashboard-portfolio-summary-card");

        var header = new Div();
        header.addClassName("dashboard-module-card-header");

        var titleBlock = new Div();
        titleBlock.addClassName("dashboard-module-card-title-block");
        var title = new Span(text("dashboard.portfolio.title"));
        title.addClassName("dashboard-module-card-title");
        titleBlock.add(title);
        var badge = statusBadge(presentation.status());
        // Non-current statuses also get a guidance panel lower down, and this attribute points
        // screen readers from the badge to that explanation.
        if (presentation.status().kind() != PortfolioDashboardStatus.Kind.CURRENT) {
            badge.getElement().setAttribute("aria-describedby", STATUS_DETAILS_ID);
        }
        header.add(titleBlock, badge);

        var metrics = new Div();
        metrics.addClassName("dashboard-module-metrics");
        // A currency amount appears only when the presenter reports that monetary aggregation is
        // available. Otherwise a multicurrency placeholder text is shown. The true flag makes this
        // card sensitive through withSensitive.
        metrics.add(metric(VaadinIcon.WALLET, text("dashboard.portfolio.total"),
                presentation.monetaryAggregationAvailable()
                        ? FormatUtil.formatCurrency(presentation.totalValue(), presentation.currency())
                        : text("dashboard.portfolio.value.multicurrency"), true));
        metrics.add(metric(VaadinIcon.FOLDER_OPEN, text("dashboard.portfolio.count"),
                String.valueOf(presentation.portfolioCount()), false));
        // The availability flag, not null, decides when the em dash is shown. percent() alone
        // would turn a null value into "0 %".
        metrics.add(metric(VaadinIcon.TRENDING_UP, text("dashboard.portfolio.ytd"),
                presentation.ytdPerformanceAvailable() ? percent(presentation.weightedPerformanceYtd()) : "—", true));

        var visuals = new Div();
        visuals.addClassName("dashboard-portfolio-visuals-host");
        var initialPrivacyMode = UIContext.isPrivacyMode();
        // Holds the privacy mode the charts were last drawn with. getAndSet returns the previous
        // value, so if false was rendered and the signal reads true, false != true triggers a
        // re-render. A later run that still reads true gets true back and skips the work.
        var renderedPrivacyMode = new AtomicBoolean(initialPrivacyMode);
        renderVisuals(visuals, presentation, initialPrivacyMode);
        // Effects are registered only while a UI is bound. Without one, the tile keeps its initial
        // render. The tile owns the effect, and the lambda is cast Serializable so the session can
        // be serialized.
        if (UI.getCurrent() != null) {
            // Re-render the charts only when the privacy mode actually changes
            Signal.effect(tile, (EffectAction & Serializable) () -> {
                boolean privacyMode = UIContext.privacyModeSignal().get();
                if (renderedPrivacyMode.getAndSet(privacyMode) != privacyMode) {
                    renderVisuals(visuals, presentation, privacyMode);
                }
            });
        }
        // Order is header, guidance (non-current only), metrics, visuals, then default actions
        // (current only). Each tile therefore shows exactly one set of actions: either the
        // guidance button or the open and create buttons.
        tile.add(header);
        if (presentation.status().kind() != PortfolioDashboardStatus.Kind.CURRENT) {
            tile.add(statusGuidance(presentation.status()));
        }
        tile.add(metrics, visuals);
        if (presentation.status().kind() == PortfolioDashboardStatus.Kind.CURRENT) {
            tile.add(defaultActions());
        }
        return tile;
    }

    @Override
    public DashboardContent getDashboardContent() {
        // Unlike getStatComponent, this path fails fast on a null summary, raising
        // IllegalStateException instead of handing null to the presenter.
        var summary = portfolioService.getDashboardSummary();
        if (summary == null) {
            throw new IllegalStateException("Portfolio summary unavailable");
        }
        var presentation = presenter.present(
            summary,
            asset -> text("assetclass." + asset.name().toLowerCase()),
            text("dashboard.portfolio.chart.other"),
            text("dashboard.portfolio.chart.unnamed"));
        // The injected clock is passed through here, so the overview never has to read the system
        // time itself.
        return new PortfolioDashboardOverview().create(summary, presentation, clock);
    }

    @Override
    public boolean hasAccess() {
        // The tile is offered only to users whom the access annotations on PortfolioSummaryView
        // admit, and it reuses the same class as its required menu view.
        return accessChecker.hasAccess(PortfolioSummaryView.class);
    }

    @Override
    public String getFeatureKey() {
        return "FINANCE_PORTFOLIO";
    }

    @Override
    public Class<? extends Component> getRequiredMenuViewClass() {
        return PortfolioSummaryView.class;
    }

    @Override
    public DashboardTileSize getTileSize() {
        return DashboardTileSize.WIDE;
    }

    @Override
    public int getOrder() {
        return 5;
    }

    /**
     * Success styling is used only for CURRENT. EMPTY and MIXED_CURRENCIES get neutral contrast
     * styling, and every data-quality and performance kind gets a warning. The switch expression
     * has no default, so a new Kind constant will not compile until it is mapped here.
     */
    private Component statusBadge(PortfolioDashboardStatus status) {
        var style = switch (status.kind()) {
            case CURRENT -> BadgeUtil.BadgeStyle.SUCCESS;
            case EMPTY, MIXED_CURRENCIES -> BadgeUtil.BadgeStyle.CONTRAST;
            case MISSING_VALUES, STALE_VALUES, ALLOCATION_REVIEW, ALLOCATION_INCOMPLETE,
                    PERFORMANCE_NO_DATA, PERFORMANCE_MISSING_BASELINE, PERFORMANCE_INSUFFICIENT_HISTORY,
                    PERFORMANCE_NON_POSITIVE_CAPITAL_BASE, PERFORMANCE_INCOMPLETE_COVERAGE ->
                    BadgeUtil.BadgeStyle.WARNING;
        };
        return BadgeUtil.createBadge(
                text(statusKey(status.kind())),
                style,
                BadgeVariant.SMALL);
    }

    /**
     * Must not be called with CURRENT, because guidanceKey throws for it; getStatComponent guards
     * against this. The info versus warning class follows the same EMPTY and MIXED_CURRENCIES
     * split as the badge style.
     */
    private Component statusGuidance(PortfolioDashboardStatus status) {
        var guidance = new Div();
        guidance.setId(STATUS_DETAILS_ID);
        guidance.addClassNames("dashboard-portfolio-status-guidance",
                status.kind() == PortfolioDashboardStatus.Kind.EMPTY
                        || status.kind() == PortfolioDashboardStatus.Kind.MIXED_CURRENCIES
                        ? "dashboard-portfolio-status-guidance-info"
                        : "dashboard-portfolio-status-guidance-warning");
        guidance.getElement().setAttribute("role", "note");

        var icon = guidanceIcon(status.kind()).create();
        icon.addClassName("dashboard-portfolio-status-guidance-icon");
        icon.getElement().setAttribute("aria-hidden", "true");

        var copy = new Div();
        copy.addClassName("dashboard-portfolio-status-guidance-copy");
        var title = new Span(text(guidanceTitleKey(status.kind())));
        title.addClassName("dashboard-portfolio-status-guidance-title");
        // The description's translation receives affectedCount as its single parameter, for
        // example the number of portfolios affected by the reported problem.
        var description = new Span(translate(guidanceCopyKey(status.kind()), status.affectedCount()));
        description.addClassName("dashboard-portfolio-status-guidance-description");
        copy.add(title, description);

        // EMPTY offers portfolio creation. Every other kind sends the user to PortfolioSummaryView
        // with a button label specific to that kind.
        var createPortfolio = status.kind() == PortfolioDashboardStatus.Kind.EMPTY;
        var action = new Button(
                text(createPortfolio ? "dashboard.portfolio.create" : guidanceActionKey(status.kind())),
                (createPortfolio ? VaadinIcon.PLUS : VaadinIcon.ARROW_RIGHT).create());
        action.addClassName("dashboard-portfolio-status-guidance-action");
        action.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        if (createPortfolio) {
            action.addClickListener((ComponentEventListener & Serializable) event -> navigateToPortfolioCreate());
        } else {
            action.addClickListener((ComponentEventListener & Serializable) event ->
                    navigationService.navigate(PortfolioSummaryView.class));
        }

        guidance.add(icon, copy, action);
        return guidance;
    }

    private Component defaultActions() {
        var actions = new Div();
        actions.addClassName("dashboard-module-actions");

        var open = new Button(text("dashboard.portfolio.open"), VaadinIcon.ARROW_RIGHT.create());
        open.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        open.addClickListener((ComponentEventListener & Serializable) event ->
                navigationService.navigate(PortfolioSummaryView.class));

        var create = new Button(text("dashboard.portfolio.create"), VaadinIcon.PLUS.create());
        create.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
        create.addClickListener((ComponentEventListener & Serializable) event -> navigateToPortfolioCreate());

        actions.add(open, create);
        return actions;
    }

    /**
     * Unlike the other buttons, this bypasses navigationService and navigates directly with the
     * query parameter action=create. It does nothing when no UI is current.
     */
    private void navigateToPortfolioCreate() {
        var ui = UI.getCurrent();
        if (ui != null) {
            ui.navigate(PortfolioView.class, QueryParameters.simple(Map.of("action", "create")));
        }
    }

    /**
     * Badge labels are coarser than the guidance keys. Both allocation kinds share one label, and
     * all five performance kinds share another.
     */
    private String statusKey(PortfolioDashboardStatus.Kind kind) {
        return switch (kind) {
            case CURRENT -> "dashboard.portfolio.status.current";
            case EMPTY -> "dashboard.portfolio.status.empty";
            case MISSING_VALUES -> "dashboard.portfolio.status.missing-values";
            case STALE_VALUES -> "dashboard.portfolio.status.stale-values";
            case MIXED_CURRENCIES -> "dashboard.portfolio.status.multicurrency";
            case ALLOCATION_REVIEW, ALLOCATION_INCOMPLETE -> "dashboard.portfolio.status.allocation";
            case PERFORMANCE_NO_DATA, PERFORMANCE_MISSING_BASELINE, PERFORMANCE_INSUFFICIENT_HISTORY,
                    PERFORMANCE_NON_POSITIVE_CAPITAL_BASE, PERFORMANCE_INCOMPLETE_COVERAGE ->
                    "dashboard.portfolio.status.performance";
        };
    }

    /**
     * For example, STALE_VALUES resolves to dashboard.portfolio.guidance.stale-values.title. The
     * copy and action keys differ only in their suffix.
     */
    private String guidanceTitleKey(PortfolioDashboardStatus.Kind kind) {
        return "dashboard.portfolio.guidance." + guidanceKey(kind) + ".title";
    }

    private String guidanceCopyKey(PortfolioDashboardStatus.Kind kind) {
        return "dashboard.portfolio.guidance." + guidanceKey(kind) + ".copy";
    }

    private String guidanceActionKey(PortfolioDashboardStatus.Kind kind) {
        return "dashboard.portfolio.guidance." + guidanceKey(kind) + ".action";
    }

    /**
     * CURRENT throws because guidance keys exist only for states that need the user's attention.
     * Every other kind maps to a distinct key segment.
     */
    private String guidanceKey(PortfolioDashboardStatus.Kind kind) {
        return switch (kind) {
            case CURRENT -> throw new IllegalArgumentException("Current status has no guidance");
            case EMPTY -> "empty";
            case MISSING_VALUES -> "missing-values";
            case STALE_VALUES -> "stale-values";
            case MIXED_CURRENCIES -> "multicurrency";
            case ALLOCATION_REVIEW -> "allocation-review";
            case ALLOCATION_INCOMPLETE -> "allocation-incomplete";
            case PERFORMANCE_NO_DATA -> "performance-no-data";
            case PERFORMANCE_MISSING_BASELINE -> "performance-missing-baseline";
            case PERFORMANCE_INSUFFICIENT_HISTORY -> "performance-insufficient-history";
            case PERFORMANCE_NON_POSITIVE_CAPITAL_BASE -> "performance-capital-base";
            case PERFORMANCE_INCOMPLETE_COVERAGE -> "performance-incomplete";
        };
    }

    /**
     * EMPTY, PERFORMANCE_NO_DATA and MISSING_VALUES share the plus-circle icon. The remaining
     * performance kinds share the trending icon.
     */
    private VaadinIcon guidanceIcon(PortfolioDashboardStatus.Kind kind) {
        return switch (kind) {
            case CURRENT -> VaadinIcon.CHECK;
            case EMPTY, PERFORMANCE_NO_DATA -> VaadinIcon.PLUS_CIRCLE;
            case MISSING_VALUES -> VaadinIcon.PLUS_CIRCLE;
            case STALE_VALUES -> VaadinIcon.REFRESH;
            case MIXED_CURRENCIES -> VaadinIcon.GLOBE;
            case ALLOCATION_REVIEW -> VaadinIcon.WARNING;
            case ALLOCATION_INCOMPLETE -> VaadinIcon.PIE_CHART;
            case PERFORMANCE_MISSING_BASELINE, PERFORMANCE_INSUFFICIENT_HISTORY,
                    PERFORMANCE_NON_POSITIVE_CAPITAL_BASE, PERFORMANCE_INCOMPLETE_COVERAGE ->
                    VaadinIcon.TRENDING_UP;
        };
    }

    /**
     * The value string arrives already formatted, and the card only displays it. The
     * min-width-zero class on the content lets compact cards shrink inside the metrics row.
     */
    private Component metric(VaadinIcon icon, String label, String value, boolean sensitive) {
        var card = new KpiCard(icon, label, value).withCompact(true);
        if (sensitive) {
            card.withSensitive(true);
        }
        card.getContent().addClassName("kpi-card-min-width-zero");
        return card;
    }

    /**
     * A new chart factory is built on every render, so it picks up the current locale. The host is
     * cleared first, so a re-render replaces the charts rather than appending a second set.
     */
    private void renderVisuals(Div host, PortfolioDashboardPresentation presentation, boolean privacyMode) {
        var chartFactory = new PortfolioDashboardChartFactory(this::text, UIContext.getLocale());
        host.removeAll();
        host.add(chartFactory.createVisuals(presentation, privacyMode));
    }

    /**
     * Rounds HALF_UP to one decimal and uses BigDecimal's plain toString, so the separator is
     * always a dot whatever the locale. For example, 12.35 becomes "12.4 %" and 7 becomes "7.0 %".
     */
    private String percent(BigDecimal value) {
        return value == null
                ? "0 %"
                : value.setScale(1, RoundingMode.HALF_UP) + " %";
    }

    private String text(String key) {
        return translate(key);
    }

    /**
     * Without a current UI the raw key is returned and params are dropped. Labels built outside a
     * request therefore show keys, not text.
     */
    private String translate(String key, Object... params) {
        var ui = UI.getCurrent();
        return ui != null ? ui.getTranslation(key, params) : key;
    }

}
