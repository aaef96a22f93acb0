/*
 * Builds a loading placeholder for assistive technology. It is a polite live status region with
 * the given label, filled with decorative blocks that are hidden from screen readers and styled
 * only through CSS classes.
 */
package ch.horizon.ui.base.loading;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.html.Div;

public class LoadingSkeleton extends Div {

    public LoadingSkeleton(String accessibleLabel, int blockCount) {
        addClassName("progressive-load-skeleton");
        getElement().setAttribute("role", "status");
        getElement().setAttribute("aria-live", "polite");
        getElement().setAttribute("aria-label", accessibleLabel);

        // A zero or negative count still renders one block. For example, blockCount -3 gives 1
        // block.
        var safeBlockCount = Math.max(1, blockCount);
        for (int index = 0; index < safeBlockCount; index++) {
            var block = new Div();
            block.addClassName("progressive-load-skeleton__block");
            block.getElement().setAttribute("aria-hidden", "true");
            add(block);
        }
    }
}
