/*
 * Builds the renderer's label set by resolving sixteen fixed message keys through the given text
 * function.
 */
package ch.horizon.ui.finance.view.flowdiagram;

/**
 * Maps localized graph messages into the renderer's plain Java value object.
 */
final class MoneyFlowGraphTexts {
    private MoneyFlowGraphTexts() {
    }

    static MoneyFlowGraph.Labels labels(java.util.function.Function<String, String> text) {
        // Arguments are positional, so their order must follow the Labels components; the function
        // receives bare keys and does any prefixing itself.
        return new MoneyFlowGraph.Labels(text.apply("station.missing"), text.apply("empty"), text.apply("edit"),
                text.apply("connection.from"), text.apply("animation.pause"), text.apply("animation.play"),
                text.apply("animation.pause.short"), text.apply("animation.play.short"), text.apply("graph.sources"),
                text.apply("graph.transit"), text.apply("graph.targets"), text.apply("graph.stations"),
                text.apply("station.linked.detail"), text.apply("station.free.detail"), text.apply("connection.money"),
                text.apply("connection.reporting"));
    }
}
