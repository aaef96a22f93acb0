/*
 * Shows planned capital withdrawals twice: as a numbered list panel and as ApexCharts x-axis
 * annotations. Each event is numbered by its one-based position in the events list. The chart
 * annotation labels carry the same numbers, so a marker on the chart can be matched to its list
 * entry. This only works when the panel and the annotations are built from the same list in the
 * same order. Events that share a date are merged into one annotation whose label joins their
 * numbers.
 */
package ch.horizon.ui.finance.components.projection;

import ch.horizon.ui.base.util.FormatUtil;
import ch.horizon.ui.util.I18nBuilder;

import com.github.appreciated.apexcharts.config.Annotations;
import com.github.appreciated.apexcharts.config.annotations.XAxisAnnotations;
import com.github.appreciated.apexcharts.config.annotations.builder.AnnotationStyleBuilder;
import com.github.appreciated.apexcharts.config.annotations.builder.LabelBuilder;
import com.github.appreciated.apexcharts.config.annotations.builder.XAxisAnnotationsBuilder;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.ListItem;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.html.UnorderedList;
import com.vaadin.flow.component.icon.VaadinIcon;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.stream.IntStream;

/**
 * Shared visual treatment for planned capital withdrawals.
 *
 */
public final class CapitalWithdrawalMarkers extends Div {

    /**
     * events must not be null. An empty list hides the panel and adds no children.
     */
    public CapitalWithdrawalMarkers(List<CapitalWithdrawalEvent> events, Locale locale) {
        addClassName("finance-capital-events");
        setVisible(!events.isEmpty());
        if (events.isEmpty()) {
            return;
        }
        Span title = new Span(text("title"));
        title.addClassName("finance-capital-events-title");
        Paragraph copy = new Paragraph(text("copy"));
        UnorderedList list = new UnorderedList();
        // Exposes list semantics explicitly to assistive technology.
        list.getElement().setAttribute("role", "list");
        for (int index = 0; index < events.size(); index++) {
            CapitalWithdrawalEvent event = events.get(index);
            // One-based numbering, so it matches the numbers that markers puts in the annotation
            // labels.
            Span number = new Span(Integer.toString(index + 1));
            number.addClassName("finance-capital-event-number");
            // The kind is resolved as a translation key. For example, "pillar3a" becomes
            // finance.capital-events.pillar3a.
            Span portfolio = new Span(text(event.kind()) + " \u00b7 " + event.portfolio());
            Span person = new Span(event.person());
            person.addClassName("finance-capital-event-person");
            Div meta = new Div(new Component[]{portfolio, person});
            Span date = new Span(FormatUtil.formatDate(event.date(), locale));
            date.addClassName("finance-capital-event-date");
            ListItem item = new ListItem(new Component[]{number, VaadinIcon.MONEY_EXCHANGE.create(), meta, date});
            list.add(item);
        }
        add(title, copy, list);
    }

    /**
     * Every lookup goes under the prefix finance.capital-events., resolved by I18nBuilder for this
     * component.
     */
    private String text(String key) {
        return new I18nBuilder(this, "finance.capital-events.").key(key).get();
    }

    /**
     * Places each marker at UTC midnight of its date in epoch milliseconds, the same conversion
     * the timeline uses for its datetime axis and range bars.
     */
    public static Annotations annotations(List<CapitalWithdrawalEvent> events) {
        Annotations annotations = new Annotations();
        annotations.setXaxis(markers(events,
                date -> (double) date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()));
        return annotations;
    }

    /**
     * The caller supplies the mapping from a date to an x value, so the same markers can be placed
     * on axes that use other coordinate kinds.
     */
    public static List<XAxisAnnotations> markers(List<CapitalWithdrawalEvent> events,
                                                 Function<LocalDate, Object> coordinate) {
        List<XAxisAnnotations> markers = new ArrayList<>();
        // distinct keeps first-seen order, so you get one annotation per date, in the order of the
        // sorted events.
        for (LocalDate date : events.stream().map(CapitalWithdrawalEvent::date).distinct().toList()) {
            // Collects the one-based numbers of all events on this date. Example: dates A, B, A
            // give marker A the label "1, 3" and marker B the label "2".
            String label = IntStream.range(0, events.size())
                    .filter(index -> events.get(index).date().equals(date))
                    .mapToObj(index -> Integer.toString(index + 1))
                    .reduce((left, right) -> left + ", " + right)
                    .orElse("");
            markers.add(XAxisAnnotationsBuilder.get()
                    .withX(coordinate.apply(date))
                    .withBorderColor("var(--app-finance-chart-category-2)")
                    .withStrokeDashArray(2D)
                    .withLabel(LabelBuilder.get()
                            .withBorderColor("var(--app-finance-chart-category-2)")
                            .withText(label)
                            .withOrientation("horizontal")
                            .withPosition("bottom")
                            .withOffsetY(-24D * (markers.size() % 2))
                            .withStyle(AnnotationStyleBuilder.get()
                                    .withCssClass("finance-capital-annotation")
                                    .withBackground("var(--app-panel-surface)")
                                    .withColor("var(--app-finance-chart-category-2)")
                                    .build())
                            .build())
                    .build());
        }
        return markers;
    }
}
