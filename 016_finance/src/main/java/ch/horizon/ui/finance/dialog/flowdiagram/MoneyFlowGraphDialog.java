/*
 * Shows a MoneyFlowGraph in a read-only dialog sized almost to the full viewport.
 */
package ch.horizon.ui.finance.dialog.flowdiagram;

import ch.horizon.ui.base.dialog.StandardDialog;
import ch.horizon.ui.finance.view.flowdiagram.MoneyFlowGraph;

/**
 * A large, read-only dialog showing a {@link MoneyFlowGraph}.
 */
public final class MoneyFlowGraphDialog extends StandardDialog {

    public MoneyFlowGraphDialog(String title, MoneyFlowGraph graph) {
        super(title, graph);
        // Viewport units keep small margins: 96vw and 94vh leave 4% width and 6% height free.
        setWidth("96vw");
        setMaxWidth("96vw");
        setHeight("94vh");
        setMaxHeight("94vh");
    }

    @Override
    public String getI18nPrefix() {
        return "flowdiagram.";
    }
}
