/*
 * Renders each composition group as an optional heading, then either an SVG donut or a plain total
 * card, an ARIA list of all its items, and an optional notice. setGroups clears and rebuilds every
 * child, so the constructor and later updates share one path. The donut draws up to six
 * positive-share items as stroked circle arcs placed end to end by dash offsets; privacy mode
 * gives every drawn segment the same length. A row becomes a native button only when it has a
 * portfolio id and an item action exists.
 */
package ch.horizon.ui.finance.components.portfolio;

import ch.horizon.ui.finance.util.FinanceChartPalette;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.Svg;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.NativeButton;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Span;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Dependency-free distribution overview for labeled portfolio groups.
 *
 * <p>The donut renders category-arc segments as an SVG and always exposes its shares in a native list.</p>
 */
public class PortfolioCompositionOverview extends Div {

    /**
     * Items after the sixth positive share are still listed but not drawn.
     */
    private static final int MAX_CATEGORY_COLORS = 6;
    /**
     * Length of the radius-42 circle that every segment uses, about 263.894; each arc is a
     * percentage of it.
     */
    private static final BigDecimal DONUT_CIRCUMFERENCE =
            BigDecimal.valueOf(2.0 * Math.PI * 42.0);

    /**
     * May be null; rows are then rendered without buttons.
     */
    private final Consumer<Long> itemAction;

    /**
     * @param groups portfolio groups to render
     * @param privacyMode true when visual segment lengths must be equal
     * @param itemAction optional action invoked with a portfolio identifier
     */
    public PortfolioCompositionOverview(List<PortfolioCompositionGroup> groups,
                                        boolean privacyMode,
                                        Consumer<Long> itemAction) {
        this.itemAction = itemAction;
        addClassName("portfolio-composition-overview");
        setGroups(groups, privacyMode);
    }

    /**
     * Enables the reference layout variant.
     */
    public void enableReferenceLayout() {
        addClassName("portfolio-composition-overview--reference");
    }

    /**
     * Replaces all rendered groups.
     */
    public void setGroups(List<PortfolioCompositionGroup> groups, boolean privacyMode) {
        removeAll();
        // A null list renders no groups.
        List<PortfolioCompositionGroup> safeGroups = groups == null ? List.of() : List.copyOf(groups);
        safeGroups.forEach(group -> add(createGroup(group, privacyMode)));
    }

    private Component createGroup(PortfolioCompositionGroup group, boolean privacyMode) {
        Objects.requireNonNull(group, "Composition group must not be null");
        Div root = new Div();
        root.addClassName("portfolio-composition-group");
        root.getElement().setAttribute("data-composition-group", group.key());

        // Blank titles are omitted like missing ones, and the notice below follows the same rule.
        if (group.title() != null && !group.title().isBlank()) {
            H3 title = new H3(group.title());
            title.addClassName("portfolio-composition-group-title");
            root.add(title);
        }

        // The flag only chooses the visual; the item list is always rendered.
        Div visual = group.chartVisible()
                ? createDonut(group, privacyMode)
                : createValueCard(group);
        Div content = new Div(visual, createList(group.items()));
        content.addClassName("portfolio-composition-content");
        if (!group.chartVisible()) {
            content.addClassName("portfolio-composition-content-list-only");
        }
        root.add(content);

        if (group.notice() != null && !group.notice().isBlank()) {
            Paragraph notice = new Paragraph(group.notice());
            notice.addClassName("portfolio-composition-notice");
            root.add(notice);
        }
        return root;
    }

    private Div createDonut(PortfolioCompositionGroup group, boolean privacyMode) {
        // Null, zero and negative shares are dropped, and the first six remaining items are kept
        // in input order.
        List<PortfolioCompositionItem> chartItems = group.items().stream()
                .filter(item -> item.chartShare() != null && item.chartShare().signum() > 0)
                .limit(MAX_CATEGORY_COLORS)
                .toList();
        // Four drawn items give 25.000000 each and three give 33.333333; with none, the loop below
        // adds no segments.
        BigDecimal equalShare = chartItems.isEmpty()
                ? BigDecimal.ZERO
                : BigDecimal.valueOf(100).divide(BigDecimal.valueOf(chartItems.size()), 6, RoundingMode.HALF_UP);
        BigDecimal offset = BigDecimal.ZERO;
        StringBuilder segments = new StringBuilder();
        for (int index = 0; index < chartItems.size(); index++) {
            PortfolioCompositionItem item = chartItems.get(index);
            BigDecimal share = privacyMode ? equalShare : item.chartShare();
            // The share is read as a percentage: 25 becomes 263.894 * 25 / 100 = 65.973.
            BigDecimal arc = DONUT_CIRCUMFERENCE.multiply(share).movePointLeft(2);
            // The dash array is the arc followed by the rest of the circumference, so each circle
            // shows one dash; the negative offset starts it where earlier arcs ended, and the
            // rotation moves the start to the top. Shares 60 and 40 give "158.336 105.558" at
            // offset 0, then "105.558 158.336" at offset -158.336.
            segments.append("""
                            <circle class="portfolio-composition-donut-segment portfolio-composition-target-%d" cx="50" cy="50" r="42" fill="none" stroke-linecap="butt" stroke="var(--portfolio-composition-category-%d)" stroke-width="16" stroke-dasharray="%s %s" stroke-dashoffset="-%s" transform="rotate(-90 50 50)"></circle>""".formatted(
                    index + 1, FinanceChartPalette.slot(item.colorKey()),
                    number(arc), number(DONUT_CIRCUMFERENCE.subtract(arc).max(BigDecimal.ZERO)), number(offset)));
            offset = offset.add(arc);
        }
        // The SVG is hidden from assistive technology; the outer div's image label and the item
        // list describe the chart instead.
        Svg svg = new Svg("""
                <svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 100 100" aria-hidden="true" focusable="false">%s</svg>""".formatted(segments));
        svg.addClassName("portfolio-composition-donut-svg");
        svg.getElement().setAttribute("aria-hidden", "true");

        Div total = createTotal(group);
        Div ring = new Div(svg, total);
        ring.addClassName("portfolio-composition-donut-ring");
        Div chart = new Div(ring);
        chart.addClassNames("portfolio-composition-visual", "portfolio-composition-donut");
        // The chart is exposed as one image named by the group's aria label.
        chart.getElement().setAttribute("role", "img");
        chart.getElement().setAttribute("aria-label", group.chartAriaLabel());
        return chart;
    }

    private Div createValueCard(PortfolioCompositionGroup group) {
        Div card = new Div(createTotal(group));
        card.addClassNames("portfolio-composition-visual", "portfolio-composition-value-card");
        return card;
    }

    private Div createTotal(PortfolioCompositionGroup group) {
        Span label = new Span(group.totalLabel());
        label.addClassName("portfolio-composition-total-label");
        Span value = new Span(group.totalValue());
        // The value carries the sensitive-data class, like item amounts and shares.
        value.addClassNames("portfolio-composition-total-value", "sensitive-data");
        Div total = new Div(label, value);
        total.addClassName("portfolio-composition-total");
        return total;
    }

    private Div createList(List<PortfolioCompositionItem> items) {
        Div list = new Div();
        list.addClassName("portfolio-composition-list");
        list.getElement().setAttribute("role", "list");
        for (int index = 0; index < items.size(); index++) {
            list.add(createItem(items.get(index), index));
        }
        return list;
    }

    private Component createItem(PortfolioCompositionItem item, int index) {
        Div row = new Div();
        // The target class uses the row's 1-based position in the full item list.
        row.addClassNames("portfolio-composition-item", "portfolio-composition-target-" + (index + 1));
        row.getElement().setAttribute("role", "listitem");

        Span swatch = new Span();
        swatch.addClassNames("portfolio-composition-swatch",
                "portfolio-composition-color-" + FinanceChartPalette.slot(item.colorKey()));
        swatch.getElement().setAttribute("aria-hidden", "true");

        Span name = new Span(item.name());
        name.addClassName("portfolio-composition-item-name");
        Span detail = new Span(item.detail());
        detail.addClassName("portfolio-composition-item-detail");
        Div copy = new Div(name, detail);
        copy.addClassName("portfolio-composition-item-copy");

        Span amount = new Span(item.amount());
        amount.addClassNames("portfolio-composition-item-amount", "sensitive-data");
        Span share = new Span(item.share());
        share.addClassNames("portfolio-composition-item-share", "sensitive-data");

        // The button wraps all cells, takes the item's accessible label as its aria label and
        // passes the item's id to the action.
        if (item.portfolioId() != null && itemAction != null) {
            row.addClassName("portfolio-composition-item-interactive");
            NativeButton action = new NativeButton();
            action.addClassName("portfolio-composition-item-action");
            action.setAriaLabel(item.accessibleLabel());
            action.add(swatch, copy, amount, share);
            action.addClickListener((ComponentEventListener<ClickEvent<NativeButton>> & Serializable)
                    event -> itemAction.accept(item.portfolioId()));
            row.add(action);
        } else {
            row.add(swatch, copy, amount, share);
        }
        return row;
    }

    private String number(BigDecimal value) {
        // Three decimals with HALF_UP, trailing zeros stripped, plain notation: 65.97344 gives
        // "65.973" and 50.000 gives "50" instead of "5E+1".
        return value.setScale(3, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }
}
