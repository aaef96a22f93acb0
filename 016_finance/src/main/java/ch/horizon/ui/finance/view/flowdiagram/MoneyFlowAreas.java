/*
 * Renders a heading and one read-only card per station area. Stations are grouped by area name,
 * and for each group the code counts connections that cross its boundary. A card's text is the
 * explanation stored for the area name if one exists; otherwise it comes from the explain function
 * applied to the group's counts.
 */
package ch.horizon.ui.finance.view.flowdiagram;

import ch.horizon.finance.model.flowdiagram.MoneyFlowDocument;
import ch.horizon.ui.base.workbench.WorkbenchReadOnlyCardList;

import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Paragraph;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Compact area summaries with station and connection counts.
 */
final class MoneyFlowAreas extends Div {
    /**
     * Area facts used for localized summaries.
     */
    record Counts(int stations, long incoming, long outgoing) {
    }

    /**
     * Groups stations by area, using the stations label for stations without an area.
     */
    MoneyFlowAreas(MoneyFlowDocument document, MoneyFlowGraph.Presentation text, String stationsLabel,
                   java.util.function.Function<Counts, String> explain) {
        var heading = new H3(text.areas());
        heading.addClassName("ref-money-flow-areas-heading");
        add(heading);
        addClassName("money-flow-graph__areas");
        setWidthFull();
        addClassName("ref-money-flow-areas-surface");
        var areaCards = new WorkbenchReadOnlyCardList();
        areaCards.addClassName("money-flow-graph__area-grid");
        areaCards.addClassName("ref-money-flow-areas-cards");
        // LinkedHashMap keeps areas in the order their first station appears in the document.
        var areas = new LinkedHashMap<String, List<MoneyFlowDocument.Station>>();
        // Blank areas fall under stationsLabel, so a station whose area is literally that label
        // joins the same group.
        document.stations().forEach(station -> areas
                .computeIfAbsent(station.area().isBlank() ? stationsLabel : station.area(), name -> new ArrayList<>())
                .add(station));
        for (var area : areas.entrySet()) {
            // A set of ids, so duplicate station ids count once in Counts.stations.
            var ids = area.getValue().stream().map(MoneyFlowDocument.Station::id)
                    .collect(java.util.stream.Collectors.toSet());
            // Connections with both ends inside the area count neither as incoming nor as
            // outgoing. Example: for area {a, b}, a→b, c→a and b→d give in = 1 and out = 1.
            long in = document.connections().stream()
                    .filter(connection -> !ids.contains(connection.sourceId()) && ids.contains(connection.targetId()))
                    .count();
            long out = document.connections().stream()
                    .filter(connection -> ids.contains(connection.sourceId()) && !ids.contains(connection.targetId()))
                    .count();
            // Lookup is by area name, including the stationsLabel fallback.
            var explanation = text.explanations().get(area.getKey());
            if (explanation == null) {
                explanation = explain.apply(new Counts(ids.size(), in, out));
            }
            var areaTitle = new H3(area.getKey());
            // The title attribute lets the browser show the full area name as a tooltip.
            areaTitle.getElement().setAttribute("title", area.getKey());
            areaTitle.addClassName("ref-money-flow-areas-title");
            var card = areaCards.addCard(areaTitle, new Paragraph(explanation));
            card.addClassName("ref-money-flow-areas-card");
            card.addClassName("money-flow-graph__area-card");
        }
        add(areaCards);
    }

}
