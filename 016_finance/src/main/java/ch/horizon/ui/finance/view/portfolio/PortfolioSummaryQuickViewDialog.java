/*
 * Quick-view dialog that shows the given content under a title with no buttons; it cannot be
 * resized or dragged, and its i18n keys take the "finance." prefix.
 */
package ch.horizon.ui.finance.view.portfolio;

import ch.horizon.ui.base.dialog.StandardDialog;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;

final class PortfolioSummaryQuickViewDialog extends StandardDialog {
    PortfolioSummaryQuickViewDialog(String title, Component content) {
        super(title, content, new Button[0]);
        setResizable(false);
        setDraggable(false);
    }

    @Override
    public String getI18nPrefix() {
        return "finance.";
    }
}
