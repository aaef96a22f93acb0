/*
 * Shows one portfolio with its label and facts, buttons into related screens, and a performance
 * metric over a chosen range of snapshots. setParameter reads whether to return to the summary,
 * loads the portfolio, and then loads its snapshot history into a PortfolioViewState. That state
 * holds the snapshots, the chosen range, the load status and the last result. The range boxes are
 * bound to the state's signals: each change updates the state and calls calculate, and an effect
 * redraws the metric whenever the status or result signals change. translateView rebuilds the
 * texts and facts from the same state.
 */
package ch.horizon.ui.finance.view.portfolio;

import ch.horizon.finance.dto.portfolio.PortfolioPerformanceResult;
import ch.horizon.finance.model.portfolio.Portfolio;
import ch.horizon.finance.model.portfolio.PortfolioSnapshot;
import ch.horizon.finance.service.portfolio.PortfolioPerformanceService;
import ch.horizon.finance.service.portfolio.PortfolioService;
import ch.horizon.finance.service.portfolio.PortfolioSnapshotService;
import ch.horizon.shell.layout.AdminLayout;
import ch.horizon.ui.base.util.FormatUtil;
import ch.horizon.ui.base.util.UIContext;
import ch.horizon.ui.base.view.BaseView;
import ch.horizon.ui.finance.components.portfolio.PortfolioPerformanceMetric;
import ch.horizon.ui.navigation.FeatureAccess;
import ch.horizon.ui.navigation.NavigationService;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.router.BeforeEvent;
import com.vaadin.flow.router.HasUrlParameter;
import com.vaadin.flow.router.QueryParameters;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.signals.Signal;

import jakarta.annotation.security.RolesAllowed;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;

/**
 * One portfolio with its facts, the way into its allocations, transactions and snapshots, and the
 * performance between two snapshots. The route takes the portfolio id; returnTo=portfolio-summary
 * makes the back button end on the summary.
 */
@org.springframework.stereotype.Component
@Scope("prototype")
@Route(value = "portfolio-detail", layout = AdminLayout.class)
@RolesAllowed("USER")
@FeatureAccess("FINANCE_PORTFOLIO")
public class PortfolioDetailView extends BaseView implements HasUrlParameter<Long> {

    private final PortfolioService portfolioService;
    private final PortfolioSnapshotService snapshotService;
    private final PortfolioPerformanceService performanceService;
    /**
     * Shared by the range boxes, calculate, the metric effect and translateView; every change of
     * range, status or result goes through it.
     */
    private final PortfolioViewState state = new PortfolioViewState();

    private final Button back = new Button(VaadinIcon.ARROW_LEFT.create());
    private final H2 title = new H2();
    private final Span facts = new Span();
    private final Button allocations = new Button(VaadinIcon.PIE_CHART.create());
    private final Button transactions = new Button(VaadinIcon.EXCHANGE.create());
    private final Button snapshots = new Button(VaadinIcon.CALENDAR.create());
    private final ComboBox<PortfolioSnapshot> from = new ComboBox<>();
    private final ComboBox<PortfolioSnapshot> to = new ComboBox<>();
    private final PortfolioPerformanceMetric metric = new PortfolioPerformanceMetric();

    /**
     * Null until setParameter finds a portfolio; labels, relations, texts and the header all check
     * for null because they can run before that.
     */
    private Portfolio portfolio;
    /**
     * Read from the returnTo query parameter on every navigation; it chooses both where the back
     * button leads and what it says.
     */
    private boolean returnToSummary;

    public PortfolioDetailView(NavigationService navigationService,
                               PortfolioService portfolioService,
                               PortfolioSnapshotService snapshotService,
                               PortfolioPerformanceService performanceService) {
        super(navigationService);
        this.portfolioService = portfolioService;
        this.snapshotService = snapshotService;
        this.performanceService = performanceService;

        back.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
        back.addClickListener(event -> navigateBack());
        allocations.addClickListener(event -> openRelation(PortfolioAssetAllocationRelationView.class));
        transactions.addClickListener(event -> openRelation(PortfolioTransactionRelationView.class));
        snapshots.addClickListener(event -> openRelation(PortfolioSnapshotRelationView.class));
        title.addClassName("portfolio-detail-title");
        facts.addClassNames("portfolio-detail-facts", "sensitive-data");
        Div relations = new Div(allocations, transactions, snapshots);
        relations.addClassName("portfolio-detail-relations");

        // Choosing one end may move the other (PortfolioViewState keeps opening before closing),
        // and every new range is calculated at once.
        from.setItemLabelGenerator(this::snapshotLabel);
        to.setItemLabelGenerator(this::snapshotLabel);
        // calculate skips its work while the state holds a result, so a new range is only
        // calculated once the state no longer holds the previous result.
        from.bindValue(state.fromSignal(), value -> {
            state.setFrom(value);
            calculate();
        });
        to.bindValue(state.toSignal(), value -> {
            state.setTo(value);
            calculate();
        });
        Div range = new Div(from, to);
        range.addClassName("portfolio-detail-range");
        // The effect reads both signals, so it runs again whenever either one changes. The metric
        // therefore keeps in step without an explicit redraw after calculate.
        Signal.effect(this, () -> showPerformance(state.detailStatusSignal().get(),
                state.performanceResultSignal().get()));

        add(back, title, facts, relations, range, metric);
    }

    @Override
    public void setParameter(BeforeEvent event, Long parameter) {
        // Only a returnTo value equal to the summary value counts; a missing parameter yields an
        // empty list and therefore false.
        returnToSummary = event.getLocation().getQueryParameters().getParameters()
                .getOrDefault(PortfolioView.PARAM_RETURN_TO, List.of())
                .contains(PortfolioView.RETURN_TO_SUMMARY);
        // Only a portfolio of the current tenant opens; anything else goes back to the list.
        portfolio = parameter == null ? null : portfolioService.getEntity(parameter).orElse(null);
        // Reroutes and stops here, so history and texts are only loaded for a portfolio that was
        // found.
        if (portfolio == null) {
            event.rerouteTo(PortfolioView.class);
            return;
        }
        loadHistory();
        translateView();
    }

    /**
     * The range starts as the widest one: the oldest dated snapshot against the newest.
     */
    private void loadHistory() {
        state.beginLoading();
        try {
            state.historyLoaded(snapshotService.findSnapshotsForPortfolio(portfolio.getId()));
        } catch (RuntimeException exception) {
            LOG.warn("Portfolio history could not be loaded", exception);
            state.loadFailed();
            return;
        }
        List<PortfolioSnapshot> opening = state.openingValuations();
        List<PortfolioSnapshot> closing = state.closingValuations();
        // The from box offers only opening valuations and the to box only closing ones, as the
        // state provides them.
        from.setItems(opening);
        to.setItems(closing);
        // If either list is empty, no range is chosen and nothing is calculated.
        if (!opening.isEmpty() && !closing.isEmpty()) {
            // The list comes newest first.
            state.setSelection(opening.getLast(), closing.getFirst());
            // The initial range is set in the state rather than chosen in a box, so calculate is
            // called here.
            calculate();
        }
    }

    private void calculate() {
        // Nothing is calculated until both ends are set, and a stored result is kept rather than
        // calculated again.
        if (state.getFrom() == null || state.getTo() == null || state.getPerformanceResult() != null) {
            return;
        }
        try {
            // The result goes into the state, where the metric effect picks it up and shows it.
            state.setPerformanceResult(performanceService.calculatePerformance(state.getFrom(), state.getTo()));
        } catch (RuntimeException exception) {
            LOG.warn("Portfolio performance could not be calculated", exception);
            // The failure is logged and marked in the state, and showPerformance then shows it as
            // a calculation failure.
            state.calculationFailed();
        }
    }

    private void showPerformance(PortfolioDetailStatus status,
                                 PortfolioPerformanceResult result) {
        String label = i18n("performance.label").get();
        // A result shows as a percentage only when it has a Modified Dietz return; otherwise the
        // status chooses the text.
        if (result != null && result.modifiedDietzReturn() != null) {
            // movePointRight(2) turns the fraction into percent without rounding, so 0.0525
            // becomes 5.25.
            BigDecimal percent = result.modifiedDietzReturn().movePointRight(2);
            metric.update(label, FormatUtil.formatPercentage(percent, getLocale()), percent, true);
            return;
        }
        // The switch covers every status. LOADED without a usable return means no range gave a
        // figure, so status.no-range is shown.
        String key = switch (status) {
            case LOADING -> "status.loading";
            case LOAD_FAILED -> "status.load-failed";
            case CALCULATION_FAILED -> "status.calculation-failed";
            case LOADED -> "status.no-range";
        };
        metric.update(label, i18n(key).get(), null, false);
    }

    private String snapshotLabel(PortfolioSnapshot snapshot) {
        // When the portfolio is still null, the label is built without a currency. Privacy mode is
        // read again on every call.
        return new PortfolioSnapshotLabel(snapshot, portfolio == null ? null : portfolio.getCurrency(),
                getLocale(), UIContext.isPrivacyMode()).getLabel();
    }

    private void openRelation(Class<? extends Component> relationView) {
        // Does nothing before a portfolio is loaded. Otherwise the related screen receives the
        // portfolio id as its relation query parameter.
        if (portfolio != null) {
            getUI().ifPresent(ui -> ui.navigate(relationView,
                    QueryParameters.simple(Map.of("relation", portfolio.getId().toString()))));
        }
    }

    private void navigateBack() {
        if (returnToSummary) {
            navigationService.navigate(PortfolioSummaryView.class);
        } else {
            navigationService.navigate(PortfolioView.class);
        }
    }

    @Override
    protected void translateView() {
        // The back text depends on returnToSummary, so it is set here, after setParameter has read
        // the parameter.
        back.setText(i18n(returnToSummary ? "back.summary" : "back").get());
        allocations.setText(i18n("allocations").get());
        transactions.setText(i18n("transactions").get());
        snapshots.setText(i18n("snapshots").get());
        from.setLabel(i18n("performance.from").get());
        to.setLabel(i18n("performance.to").get());
        if (portfolio != null) {
            title.setText(portfolio.getLabel());
            // The first snapshot counts as the latest because the history comes newest first; with
            // no snapshots the value reads as value.none.
            PortfolioSnapshot latest = state.getSnapshots().isEmpty() ? null : state.getSnapshots().getFirst();
            // The type key is the enum name in lowercase under the portfoliotype. prefix. Without
            // a type, the facts start with the separator alone.
            String type = portfolio.getType() == null ? ""
                    : i18n(portfolio.getType().name().toLowerCase()).prefix("portfoliotype.").get();
            // Three cases: no snapshot or no amount, an amount without a currency, and an amount
            // in the portfolio's currency.
            String value = latest == null || latest.getAmount() == null ? i18n("value.none").get()
                    : portfolio.getCurrency() == null ? FormatUtil.formatCurrency(latest.getAmount())
                    : FormatUtil.formatCurrency(latest.getAmount(), portfolio.getCurrency());
            facts.setText(type + " \u00B7 " + value);
        }
        // The metric is rebuilt here as well, because its label and status texts are translated.
        showPerformance(state.getDetailStatus(), state.getPerformanceResult());
    }

    @Override
    public String getHeaderText() {
        String header = i18n("header").get();
        // Before a portfolio is loaded, the header has no label part.
        return portfolio != null ? header + ": " + portfolio.getLabel() : header;
    }

    @Override
    public String getI18nPrefix() {
        return "portfolio.detail.view.";
    }
}
