/*
 * Lays out a money flow diagram. It ranks stations by their longest path through the connections,
 * places them as cards under area headings, and turns each connection into path data built from M,
 * C and L commands. layout calls ranks, which uses Components to merge cycles into single nodes
 * and then orders those nodes. It then buckets stations by rank and hands them to desktopLayout,
 * which gives each rank a column, or to mobileLayout, which stacks everything in one column. Both
 * placers share grouped for headings, stationHeight for card size, parallelOffset to split edges
 * with the same endpoints, and byId to find where an edge starts and ends.
 */
package ch.horizon.ui.finance.view.flowdiagram;

import ch.horizon.finance.model.flowdiagram.MoneyFlowDocument;
import ch.horizon.finance.model.flowdiagram.MoneyFlowDocument.Connection;
import ch.horizon.finance.model.flowdiagram.MoneyFlowDocument.FlowKind;
import ch.horizon.finance.model.flowdiagram.MoneyFlowDocument.Station;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class MoneyFlowLayout {
    private static final int CARD_WIDTH = 260;
    /**
     * Card height without editing controls. Editable layouts use EDITABLE_CARD_HEIGHT instead, and
     * stationHeight adds 24 to either one for linked stations.
     */
    private static final int CARD_HEIGHT = 76;
    private static final int EDITABLE_CARD_HEIGHT = 108;

    private MoneyFlowLayout() {
    }

    /**
     * rank is kept so that desktopLayout can re-center a card by the height of its column, and so
     * routing can compare the source and target columns.
     */
    public record PlacedStation(Station station, int rank, int x, int y, int width, int height) {
    }

    /**
     * path holds drawing commands whose points use the same coordinate space as the card positions
     * and Layout width and height.
     */
    public record PlacedConnection(Connection connection, String path) {
    }

    public record PlacedHeading(String text, int rank, int x, int y) {
    }

    public record Layout(
            int width,
            int height,
            List<PlacedStation> stations,
            List<PlacedConnection> connections,
            List<PlacedHeading> headings
    ) {
    }

    public static Layout layout(MoneyFlowDocument document, boolean mobile) {
        return layout(document, mobile, false);
    }

    /**
     * editable only picks the taller card height. Stations that share a rank keep their document
     * order inside that rank's bucket.
     */
    public static Layout layout(MoneyFlowDocument document, boolean mobile, boolean editable) {
        int cardHeight = editable ? EDITABLE_CARD_HEIGHT : CARD_HEIGHT;
        Map<String, Integer> ranks = ranks(document);
        // A TreeMap makes ranks iterate in ascending order. desktopLayout uses the rank as a
        // column index, and mobileLayout relies on this order to stack rank 0 first.
        Map<Integer, List<Station>> levels = new TreeMap<>();
        for (Station station : document.stations()) {
            levels.computeIfAbsent(ranks.get(station.id()), ignored -> new ArrayList<>()).add(station);
        }
        return mobile ? mobileLayout(document, levels, cardHeight) : desktopLayout(document, levels, cardHeight);
    }

    private static int stationHeight(Station station, int cardHeight) {
        // A station with a non-null portfolioId is 24 taller, for example 76 becomes 100, or 108
        // becomes 132 when editable.
        return cardHeight + (station.portfolioId() == null ? 0 : 24);
    }

    private static Layout desktopLayout(MoneyFlowDocument document, Map<Integer, List<Station>> levels, int cardHeight) {
        List<PlacedStation> stations = new ArrayList<>();
        List<PlacedHeading> headings = new ArrayList<>();
        Map<Integer, Integer> columnHeights = new HashMap<>();
        // 260 is the minimum diagram height, even when every column is shorter.
        int height = 260;
        for (Map.Entry<Integer, List<Station>> level : levels.entrySet()) {
            int rank = level.getKey();
            // Trace for one group holding one plain card: the heading goes at 50, the card at 92,
            // y moves to 188 after the card and 200 after the group, so the column height is 224.
            int y = 50;
            for (Map.Entry<String, List<Station>> group : grouped(level.getValue()).entrySet()) {
                headings.add(new PlacedHeading(group.getKey(), rank, 32 + rank * 390, y));
                y += 42;
                for (Station station : group.getValue()) {
                    stations.add(new PlacedStation(station, rank, 32 + rank * 390, y, CARD_WIDTH, stationHeight(station, cardHeight)));
                    y += stationHeight(station, cardHeight) + 20;
                }
                y += 12;
            }
            // Each column's height is kept so that shorter columns can be shifted down to sit
            // centered against the tallest one.
            columnHeights.put(rank, y + 24);
            height = Math.max(height, y + 24);
        }
        // Each card moves down by half the spare height of its column. For example, with a diagram
        // height of 400 and a column height of 224, the shift is 88.
        List<PlacedStation> centered = new ArrayList<>();
        for (PlacedStation station : stations) {
            centered.add(new PlacedStation(
                    station.station(),
                    station.rank(),
                    station.x(),
                    station.y() + (height - columnHeights.get(station.rank())) / 2,
                    station.width(),
                    station.height()
            ));
        }
        // The lambda below needs an effectively final variable, and height was reassigned inside
        // the loop.
        int finalHeight = height;
        List<PlacedHeading> centeredHeadings = headings.stream().map(heading -> new PlacedHeading(
                heading.text(),
                heading.rank(),
                heading.x(),
                heading.y() + (finalHeight - columnHeights.get(heading.rank())) / 2
        )).toList();
        Map<String, PlacedStation> byId = byId(centered);
        // right is the right edge of the last column. Backward routes run their lanes to the right
        // of it.
        int lastRank = levels.keySet().stream().mapToInt(Integer::intValue).max().orElse(0);
        int right = 32 + lastRank * 390 + CARD_WIDTH;
        List<PlacedConnection> connections = new ArrayList<>();
        for (int index = 0; index < document.connections().size(); index++) {
            Connection edge = document.connections().get(index);
            PlacedStation from = byId.get(edge.sourceId());
            PlacedStation to = byId.get(edge.targetId());
            if (from == null || to == null) continue;
            // offset moves both ends of an edge up or down so that edges with the same endpoints
            // do not overlap.
            int offset = parallelOffset(document, edge);
            int sy = from.y() + from.height() / 2 + offset;
            int ey = to.y() + to.height() / 2 + offset;
            String path;
            // For adjacent columns the curve runs from the source's right edge to the target's
            // left edge. The gap is 390 - 260 = 130, so bend = max(52, 58) = 58.
            if (to.rank() == from.rank() + 1) {
                int sx = from.x() + from.width();
                int ex = to.x();
                int bend = Math.max(52, (ex - sx) * 45 / 100);
                path = "M " + sx + " " + sy + " C " + (sx + bend) + " " + sy + ", " + (ex - bend) + " " + ey + ", " + ex + " " + ey;
            } else if (to.rank() > from.rank()) {
                int sx = from.x() + from.width();
                int ex = to.x();
                int top = 18 + (index % 6) * 5;
                int departure = sx + 42;
                int approach = ex - 42;
                path = "M " + sx + " " + sy + " C " + departure + " " + sy + ", " + departure + " " + (top + 24)
                        + ", " + departure + " " + top + " L " + approach + " " + top + " L " + approach + " " + ey
                        + " L " + ex + " " + ey;
            } else {
                int sx = from.x() + from.width();
                int ex = to.x() + to.width();
                int lane = right + 42 + (index % 6) * 14;
                int top = 18 + (index % 6) * 5;
                path = "M " + sx + " " + sy + " L " + lane + " " + sy + " L " + lane + " " + top + " L " + ex + " " + top + " L " + ex + " " + ey;
            }
            connections.add(new PlacedConnection(edge, path));
        }
        // Adding 160 to right leaves room for the farthest return lane at right + 112.
        return new Layout(right + 160, height, List.copyOf(centered), List.copyOf(connections), centeredHeadings);
    }

    /**
     * Uses a single column at x 16 that is 244 wide, so the card center is at x 138 and the right
     * edge at 260. Each rank adds another 54 of space after its groups.
     */
    private static Layout mobileLayout(MoneyFlowDocument document, Map<Integer, List<Station>> levels, int cardHeight) {
        List<PlacedStation> stations = new ArrayList<>();
        List<PlacedHeading> headings = new ArrayList<>();
        int y = 52;
        for (Map.Entry<Integer, List<Station>> level : levels.entrySet()) {
            for (Map.Entry<String, List<Station>> group : grouped(level.getValue()).entrySet()) {
                headings.add(new PlacedHeading(group.getKey(), level.getKey(), 16, y));
                y += 42;
                for (Station station : group.getValue()) {
                    stations.add(new PlacedStation(station, level.getKey(), 16, y, 244, stationHeight(station, cardHeight)));
                    y += stationHeight(station, cardHeight) + 24;
                }
                y += 12;
            }
            y += 54;
        }
        Map<String, PlacedStation> byId = byId(stations);
        List<PlacedConnection> connections = new ArrayList<>();
        for (int index = 0; index < document.connections().size(); index++) {
            Connection edge = document.connections().get(index);
            PlacedStation from = byId.get(edge.sourceId());
            PlacedStation to = byId.get(edge.targetId());
            if (from == null || to == null) continue;
            int offset = parallelOffset(document, edge);
            // Vertical routes start at the bottom of the source card and end at the top of the
            // target card.
            int start = from.y() + from.height();
            int end = to.y();
            int center = 138 + offset;
            String path;
            // A straight center line is used only when the target lies below the source and no
            // other card's vertical span overlaps the gap between them.
            if (end > start && stations.stream().noneMatch(candidate -> candidate != from
                    && candidate != to
                    && candidate.y() < end
                    && candidate.y() + candidate.height() > start)) {
                int bend = Math.max(24, (end - start) * 40 / 100);
                path = "M " + center + " " + start + " C " + center + " " + (start + bend)
                        + ", " + center + " " + (end - bend) + ", " + center + " " + end;
            } else if (end > start) {
                int lane = 286 + (index % 5) * 12;
                int sy = from.y() + from.height() / 2 + offset;
                int approach = end - 24;
                path = "M 260 " + sy + " C 274 " + sy + ", " + lane + " " + (sy + 8)
                        + ", " + lane + " " + (sy + 24) + " L " + lane + " " + approach
                        + " L " + center + " " + approach + " L " + center + " " + end;
            } else {
                int lane = 286 + (index % 5) * 12;
                int sy = from.y() + from.height() / 2 + offset;
                int ey = to.y() + to.height() / 2 + offset;
                path = "M 260 " + sy + " C 274 " + sy + ", " + lane + " " + (sy + 8)
                        + ", " + lane + " " + (sy + 24) + " L " + lane + " " + (ey - 24)
                        + " C " + lane + " " + (ey - 8) + ", 274 " + ey + ", 260 " + ey;
            }
            connections.add(new PlacedConnection(edge, path));
        }
        // A width of 360 fits the farthest mobile lane at x 334.
        return new Layout(360, Math.max(260, y + 20), List.copyOf(stations), List.copyOf(connections), List.copyOf(headings));
    }

    /**
     * Groups stations by trimmed area, so " Cash" and "Cash" share one heading. The LinkedHashMap
     * orders headings by each area's first appearance within the rank.
     */
    private static Map<String, List<Station>> grouped(List<Station> members) {
        Map<String, List<Station>> groups = new LinkedHashMap<>();
        for (Station station : members) {
            groups.computeIfAbsent(station.area().trim(), ignored -> new ArrayList<>()).add(station);
        }
        return groups;
    }

    /**
     * Only other connections with the same source and target, in the same direction, count. The
     * edge itself is excluded by identity. REPORTING edges move 10 down and every other kind moves
     * 10 up, so a reporting edge and a money edge between the same pair end up 20 apart.
     */
    private static int parallelOffset(MoneyFlowDocument document, Connection edge) {
        boolean parallel = document.connections().stream().anyMatch(other -> other != edge
                && other.sourceId().equals(edge.sourceId())
                && other.targetId().equals(edge.targetId()));
        if (!parallel) return 0;
        return edge.kind() == FlowKind.REPORTING ? 10 : -10;
    }

    /**
     * If two stations share an id, the one placed later replaces the earlier one.
     */
    private static Map<String, PlacedStation> byId(List<PlacedStation> stations) {
        Map<String, PlacedStation> byId = new HashMap<>();
        stations.forEach(station -> byId.put(station.station().id(), station));
        return byId;
    }

    // Stations in a cycle share one component; each component's rank is its longest path from a source component.
    private static Map<String, Integer> ranks(MoneyFlowDocument document) {
        // Only edges whose source and target are both stations get into the adjacency lists. The
        // insertion order follows the document, and that fixes the order in which Components
        // visits stations.
        Map<String, List<String>> neighbors = new LinkedHashMap<>();
        document.stations().forEach(station -> neighbors.put(station.id(), new ArrayList<>()));
        document.connections().forEach(connection -> {
            List<String> targets = neighbors.get(connection.sourceId());
            if (targets != null && neighbors.containsKey(connection.targetId())) {
                targets.add(connection.targetId());
            }
        });
        Components components = new Components(neighbors);
        // Starts a new search only from stations that no earlier search has reached.
        neighbors.keySet().forEach(components::visitIfNeeded);

        Map<Integer, Set<Integer>> outgoing = new HashMap<>();
        Map<Integer, Integer> indegree = new HashMap<>();
        Map<Integer, Integer> levels = new HashMap<>();
        for (Integer component : components.ids()) {
            outgoing.put(component, new HashSet<>());
            indegree.put(component, 0);
            levels.put(component, 0);
        }
        document.connections().forEach(edge -> {
            Integer from = components.of(edge.sourceId());
            Integer to = components.of(edge.targetId());
            // Edges inside one component (cycles and self-loops), repeated edges between the same
            // components, and edges to unknown stations add no indegree. So indegree counts
            // distinct predecessor components.
            if (from == null || to == null || from.equals(to) || !outgoing.get(from).add(to)) {
                return;
            }
            indegree.merge(to, 1, Integer::sum);
        });
        // Kahn's ordering, with the list consumed by index rather than by removal. Each
        // successor's level becomes the largest predecessor level plus one. For example, with A↔B,
        // B→C, C→D and A→D, the component {A,B} is 0, C is 1 and D is max(1, 2) = 2.
        List<Integer> queue = new ArrayList<>();
        indegree.forEach((id, degree) -> {
            if (degree == 0) queue.add(id);
        });
        for (int index = 0; index < queue.size(); index++) {
            int component = queue.get(index);
            for (int next : outgoing.get(component)) {
                levels.put(next, Math.max(levels.get(next), levels.get(component) + 1));
                if (indegree.merge(next, -1, Integer::sum) == 0) {
                    queue.add(next);
                }
            }
        }
        Map<String, Integer> result = new HashMap<>();
        // Each station takes its component's level. Merging cycles leaves the component graph
        // acyclic, so every component reaches indegree 0 and gets a final level.
        neighbors.keySet().forEach(id -> result.put(id, levels.get(components.of(id))));
        return result;
    }

    // Tarjan's strongly connected components over the station graph.
    private static final class Components {
        private final Map<String, List<String>> neighbors;
        /**
         * Discovery number of each visited station.
         */
        private final Map<String, Integer> index = new HashMap<>();
        /**
         * Lowest discovery number reachable from the station through stations still on the stack.
         */
        private final Map<String, Integer> low = new HashMap<>();
        private final List<String> stack = new ArrayList<>();
        private final Set<String> inStack = new HashSet<>();
        /**
         * Final component number of each station. Once a station is assigned here, it has been
         * popped from the stack.
         */
        private final Map<String, Integer> component = new HashMap<>();
        private int nextIndex;
        private int nextComponent;

        private Components(Map<String, List<String>> neighbors) {
            this.neighbors = neighbors;
        }

        private void visitIfNeeded(String id) {
            if (!index.containsKey(id)) {
                visit(id);
            }
        }

        private void visit(String id) {
            index.put(id, nextIndex);
            low.put(id, nextIndex++);
            stack.add(id);
            inStack.add(id);
            for (String target : neighbors.get(id)) {
                if (!index.containsKey(target)) {
                    visit(target);
                    // After the child's search returns, the parent inherits any lower reach that
                    // the child found.
                    low.put(id, Math.min(low.get(id), low.get(target)));
                } else if (inStack.contains(target)) {
                    // A target still on the stack belongs to the current path, so it shares the
                    // component. Targets already assigned elsewhere are ignored.
                    low.put(id, Math.min(low.get(id), index.get(target)));
                }
            }
            // A station whose low equals its own index is the root of its component. Popping down
            // to it gives every popped member the same number, counting from 0 in the order
            // components complete.
            if (low.get(id).equals(index.get(id))) {
                int componentId = nextComponent++;
                while (true) {
                    String member = stack.removeLast();
                    inStack.remove(member);
                    component.put(member, componentId);
                    if (member.equals(id)) return;
                }
            }
        }

        private Integer of(String id) {
            return component.get(id);
        }

        private Set<Integer> ids() {
            // Returns a new set of the distinct component numbers assigned so far.
            return new HashSet<>(component.values());
        }
    }
}
