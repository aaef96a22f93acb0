/*
 * Renders a text version of a money flow document. First comes a card list of stations with area,
 * missing or linked badges and descriptions, then a card list of connections that name both
 * endpoints and the flow kind. The station loop fills an id-to-label map that the connection loop
 * reads afterwards, so stations must be processed first. Texts supplies the section and prefix
 * wording, and MoneyFlowGraph.Labels supplies the badge labels.
 */
package ch.horizon.ui.finance.view.flowdiagram;

import ch.horizon.finance.model.flowdiagram.MoneyFlowDocument;
import ch.horizon.ui.base.workbench.WorkbenchReadOnlyCardList;

import com.vaadin.flow.component.badge.Badge;
import com.vaadin.flow.component.badge.BadgeVariant;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.ListItem;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Span;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class MoneyFlowTextOverview extends Div {
    /**
     * from, to, kind and area are only used as prefixes for endpoint names and badge aria labels.
     * unavailableStation is shown for an endpoint id that matches no station.
     */
    public record Texts(
            String title,
            String stations,
            String connections,
            String from,
            String to,
            String kind,
            String area,
            String emptyConnections,
            String unavailableStation) {
    }

    /**
     * missing holds the ids of stations that get the warning badge.
     */
    MoneyFlowTextOverview(MoneyFlowDocument document, Set<String> missing, MoneyFlowGraph.Labels labels, Texts text) {
        addClassName("money-flow-text-overview");
        addClassName("ref-money-flow-text-overview-surface");
        WorkbenchReadOnlyCardList stations = new WorkbenchReadOnlyCardList();
        stations.addClassName("money-flow-text-overview__stations");
        // If two stations share an id, the later station's label wins for the connection lookups.
        Map<String, String> names = new HashMap<>();
        for (MoneyFlowDocument.Station station : document.stations()) {
            names.put(station.id(), station.label());
            Span name = new Span(station.label());
            name.addClassName("money-flow-text-overview__name");
            Div identity = new Div(name);
            identity.addClassName("money-flow-text-overview__identity");
            // Blank areas get no badge. The aria label joins the area prefix and the value, for
            // example "Area: Savings".
            if (!station.area().isBlank()) {
                Badge area = badge(station.area());
                area.getElement().setAttribute("aria-label", text.area() + ": " + station.area());
                identity.add(area);
            }
            // The missing warning takes precedence, so a missing station with a portfolioId shows
            // only the warning and not the linked badge.
            if (missing.contains(station.id())) {
                Badge warning = badge(labels.missing());
                // Replaces the contrast variant that badge() applies with the warning variant.
                warning.removeThemeVariants(BadgeVariant.CONTRAST);
                warning.addThemeVariants(BadgeVariant.WARNING);
                identity.add(warning);
            } else if (station.portfolioId() != null) {
                identity.add(badge(labels.linked()));
            }
            ListItem row = stations.addCard(identity);
            if (!station.description().isBlank()) {
                Paragraph description = new Paragraph(station.description());
                description.addClassName("money-flow-text-overview__description");
                row.add(description);
            }
        }

        Div stationSection = new Div(new H3(text.stations()), stations);
        stationSection.addClassName("money-flow-text-overview__section");
        Div connectionSection = new Div(new H3(text.connections()));
        connectionSection.addClassName("money-flow-text-overview__section");
        // With no connections, the section shows a sentence instead of an empty list.
        if (document.connections().isEmpty()) {
            connectionSection.add(new Paragraph(text.emptyConnections()));
        } else {
            WorkbenchReadOnlyCardList mobile = new WorkbenchReadOnlyCardList();
            mobile.addClassName("money-flow-text-overview__connections");
            for (MoneyFlowDocument.Connection connection : document.connections()) {
                // Endpoint ids without a matching station show the unavailableStation text instead
                // of failing.
                Span source = endpoint(text.from(), names.getOrDefault(
                        connection.sourceId(), text.unavailableStation()));
                Span target = endpoint(text.to(), names.getOrDefault(
                        connection.targetId(), text.unavailableStation()));
                Span arrow = new Span("→");
                // The arrow is hidden from assistive technology. The from and to prefixes on each
                // endpoint carry the direction instead.
                arrow.getElement().setAttribute("aria-hidden", "true");
                Div route = new Div(source, arrow, target);
                route.addClassName("money-flow-text-overview__route");
                mobile.addCard(route, kindBadge(connection, labels, text.kind()));
            }
            connectionSection.add(mobile);
        }
        add(stationSection, connectionSection);
    }

    /**
     * Every badge here uses the small contrast style. Callers that need another look, such as the
     * warning badge, swap the variant afterwards.
     */
    private static Badge badge(String label) {
        Badge badge = new Badge(label);
        badge.addThemeVariants(BadgeVariant.CONTRAST, BadgeVariant.SMALL);
        badge.addClassName("ref-money-flow-text-overview-badge");
        return badge;
    }

    /**
     * REPORTING connections get the reporting label and every other kind gets the money label. The
     * aria label prefixes it with the kind text, for example "Kind: Reporting".
     */
    private static Badge kindBadge(
            MoneyFlowDocument.Connection connection, MoneyFlowGraph.Labels labels, String kind) {
        Badge badge = badge(connection.kind() == MoneyFlowDocument.FlowKind.REPORTING
                ? labels.reporting() : labels.money());
        badge.getElement().setAttribute("aria-label", kind + ": " + badge.getText());
        return badge;
    }

    /**
     * Wraps a prefix span (the label plus ": ") and the value span in one span, so the prefix can
     * be styled apart from the name.
     */
    private static Span endpoint(String label, String value) {
        Span prefix = new Span(label + ": ");
        prefix.addClassName("money-flow-text-overview__sr-label");
        return new Span(prefix, new Span(value));
    }
}
