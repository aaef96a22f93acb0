/*
 * Renders the portfolio summary's wealth breakdown from three signals. A Signal.effect re-runs
 * update whenever the presentation, locale or privacy flag changes, resets the heading text, then
 * either fills the composition overview or rebuilds the empty-state box, and only one of the two
 * is visible after each run. Each presentation group becomes a PortfolioCompositionGroup and each
 * of its items a PortfolioCompositionItem. Every label, amount and percentage is produced through
 * the Adapter, so the panel only picks keys and arranges results.
 */
package ch.horizon.ui.finance.view.portfolio;

import ch.horizon.core.model.Currency;
import ch.horizon.finance.model.portfolio.PortfolioType;
import ch.horizon.ui.base.workbench.WorkbenchCenteredState;
import ch.horizon.ui.finance.components.portfolio.PortfolioCompositionGroup;
import ch.horizon.ui.finance.components.portfolio.PortfolioCompositionItem;
import ch.horizon.ui.finance.components.portfolio.PortfolioCompositionOverview;

import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.signals.Signal;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/// Displays the wealth composition of the portfolio summary, or an empty state when there is none.
final class PortfolioSummaryWealthPanel extends Div {

    /**
     * Source of all text and formatted values; every update run calls it again, so results follow
     * the current locale.
     */
    private final Adapter adapter;
    private final PortfolioCompositionOverview compositionOverview;
    /**
     * Its children are discarded and rebuilt on each empty update, so it never accumulates stale
     * messages.
     */
    private final Div emptyState = new WorkbenchCenteredState();
    private final H2 title = new H2();
    private final Paragraph copy = new Paragraph();

    /// Provides localized and formatted delegated values.
    interface Adapter {
        String text(String key, Object... parameters);

        String typeLabel(PortfolioType type);

        String amount(BigDecimal value, Currency currency);

        String percentage(BigDecimal share);

        String performance(PortfolioSummaryPresentation.Summary summary);

        String valuationDate(PortfolioSummaryPresentation.Summary summary);
    }

    /**
     * The itemAction consumer is not used here directly but handed unchanged to the composition
     * overview.
     */
    PortfolioSummaryWealthPanel(Signal<PortfolioSummaryPresentation> presentationSignal,
            Signal<Locale> localeSignal, Signal<Boolean> privacyModeSignal,
            Adapter adapter, Consumer<Long> itemAction) {
        this.adapter = adapter;
        addClassNames("flow-workbench-summary-stage", "finance-workbench-summary-stage",
                "portfolio-summary-stage", "portfolio-summary-wealth-panel");

        var headingCopy = new Div(title, copy);
        headingCopy.addClassName("portfolio-summary-wealth-heading-copy");
        title.addClassName("portfolio-summary-wealth-title");
        copy.addClassName("portfolio-summary-wealth-copy");
        var heading = new Div(headingCopy);
        heading.addClassName("portfolio-summary-wealth-heading");

        // Starts with no groups and charts off; the first effect run supplies the real groups.
        compositionOverview = new PortfolioCompositionOverview(List.of(), false, itemAction);
        compositionOverview.addClassName("portfolio-summary-composition");
        compositionOverview.enableReferenceLayout();
        emptyState.addClassNames("finance-workbench-empty-state", "flow-workbench-empty-surface",
                "portfolio-summary-empty-state", "portfolio-summary-composition-empty");

        add(heading, compositionOverview, emptyState);
        // Reading all three signals inside the lambda makes each one a dependency, so a locale
        // change alone also re-runs update and refreshes the adapter-produced texts even though
        // the locale value itself is not used there.
        Signal.effect(this, () -> update(
                presentationSignal.get(), localeSignal.get(), privacyModeSignal.get()));
    }

    /**
     * Title and copy are reset on every run rather than once in the constructor so they pick up
     * locale changes through the adapter.
     */
    private void update(PortfolioSummaryPresentation presentation, Locale locale,
            boolean privacyMode) {
        var summary = presentation.summary();
        title.setText(adapter.text("summary.wealth.title"));
        copy.setText(adapter.text("summary.wealth.copy"));
        updateComposition(presentation.compositionGroups(), summary, privacyMode);
    }

    private void updateComposition(List<PortfolioSummaryPresentation.CompositionGroup> groups,
            PortfolioSummaryPresentation.Summary summary, boolean privacyMode) {
        // The overview and empty state are toggled together so exactly one of them shows for any
        // group list.
        boolean empty = groups.isEmpty();
        compositionOverview.setVisible(!empty);
        emptyState.setVisible(empty);
        if (empty) {
            // Distinguishes portfolios that exist but have no composition details from having no
            // portfolios at all; for example a count of 3 with no groups selects the empty-details
            // keys, a count of 0 the empty-portfolios keys.
            String titleKey = summary.getPortfolioCount() > 0
                    ? "summary.wealth.empty-details.title"
                    : "summary.empty.portfolios.title";
            String copyKey = summary.getPortfolioCount() > 0
                    ? "summary.wealth.empty-details.copy"
                    : "summary.empty.portfolios.copy";
            // Cleared first because this branch can run many times while the list stays empty.
            emptyState.removeAll();
            var eyebrow = new Span(VaadinIcon.INFO_CIRCLE_O.create(), new Span(adapter.text(titleKey)));
            eyebrow.addClassName("finance-workbench-empty-eyebrow");
            var paragraph = new Paragraph(adapter.text(copyKey));
            paragraph.addClassName("finance-workbench-section-copy");
            emptyState.add(eyebrow, paragraph);
            return;
        }
        // Groups are per currency, so more than one group means mixed currencies; with CHF and EUR
        // groups each gets its currency name as a title and the currency-total label.
        boolean multipleCurrencies = groups.size() > 1;
        compositionOverview.setGroups(groups.stream()
                .map(group -> compositionGroup(group, multipleCurrencies, privacyMode)).toList(),
                privacyMode);
    }

    private PortfolioCompositionGroup compositionGroup(PortfolioSummaryPresentation.CompositionGroup group,
            boolean multipleCurrencies, boolean privacyMode) {
        // A single-currency breakdown gets no group title, since the currency would add nothing.
        String title = multipleCurrencies ? group.currency().name() : null;
        String total = adapter.text(multipleCurrencies
                ? "summary.wealth.currency-total" : "summary.wealth.total", group.currency().name());
        List<PortfolioCompositionItem> items = group.items().stream()
                .map(item -> compositionItem(item, group.currency())).toList();
        // The notices are checked in priority order: negative values win over zero values, which
        // win over a single-item group with its chart hidden; for example one item, chart hidden
        // and no negative or zero values yields the list-only single notice, and otherwise no
        // notice.
        String notice = group.containsNegativeValues()
                ? adapter.text("summary.wealth.list-only.negative")
                : group.containsZeroValues() ? adapter.text("summary.wealth.zero-value")
                : !group.chartVisible() && group.items().size() == 1
                ? adapter.text("summary.wealth.list-only.single") : null;
        // In privacy mode the accessible chart label names only the currency and leaves out the
        // formatted total.
        String chartAria = privacyMode
                ? adapter.text("summary.wealth.chart.privacy-aria", group.currency().name())
                : adapter.text("summary.wealth.chart.aria", group.currency().name(),
                        adapter.amount(group.totalValue(), group.currency()));
        return new PortfolioCompositionGroup(group.currency().name(), title, total,
                adapter.amount(group.totalValue(), group.currency()), chartAria, notice,
                group.chartVisible(), items);
    }

    private PortfolioCompositionItem compositionItem(PortfolioSummaryPresentation.CompositionItem item,
            Currency currency) {
        // An aggregated item stands for several portfolios, so it shows the "other" label with
        // their count instead of a name and type.
        String name = item.aggregated()
                ? adapter.text("summary.wealth.other", item.aggregatedPortfolioCount()) : item.name();
        String detail = item.aggregated() ? adapter.text("summary.wealth.other.copy")
                : adapter.typeLabel(item.type());
        // A missing share is shown as a dash, while the raw share, possibly null, is still passed
        // on alongside the text.
        String share = item.share() != null ? adapter.percentage(item.share()) : "–";
        // Only items with a portfolio id get an open-action label; for items without one, such as
        // aggregated entries without an id, it stays null.
        return new PortfolioCompositionItem(item.portfolioId(), name, detail,
                adapter.amount(item.value(), currency), share, item.share(),
                item.portfolioId() != null
                        ? adapter.text("summary.quick-view.open", name) : null);
    }
}
