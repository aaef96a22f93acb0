/*
 * Server side of a custom client element that receives a minimum table width in rem and reports
 * back whether the available width is compact. The reported flag lives in a local signal read
 * through compactSignal; it stays false until the client first reports.
 */
package ch.horizon.ui.base.workbench;

import com.vaadin.flow.component.ClientCallable;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.Tag;
import com.vaadin.flow.component.dependency.JsModule;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.local.ValueSignal;

/** Detects whether the reusable workbench table can consume the currently available content width. */
@Tag("horizon-content-width")
@JsModule("./horizon-content-width.js")
public final class WorkbenchContentWidth extends Component {

    private final ValueSignal<Boolean> compact = new ValueSignal<>(false);

    public WorkbenchContentWidth(double minimumTableWidthRem) {
        setMinimumTableWidthRem(minimumTableWidthRem);
        // Invisible measuring element, hidden from assistive technology.
        getElement().setAttribute("aria-hidden", "true");
    }

    public void setMinimumTableWidthRem(double minimumTableWidthRem) {
        // Rejects NaN, infinities, zero and negatives: 0.0 or -5.0 throw, while 40.0 is sent as
        // the element property.
        if (!Double.isFinite(minimumTableWidthRem) || minimumTableWidthRem <= 0.0) {
            throw new IllegalArgumentException("Minimum table width must be positive and finite");
        }
        getElement().setProperty("minimumTableWidthRem", minimumTableWidthRem);
    }

    public Signal<Boolean> compactSignal() {
        return compact.asReadonly();
    }

    /**
     * Called from the browser; each report replaces the signal value.
     */
    @ClientCallable
    public void reportCompact(boolean value) {
        compact.set(value);
    }
}
