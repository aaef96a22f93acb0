package ch.horizon.ui.event;

import com.vaadin.flow.component.UI;

import org.springframework.context.ApplicationEvent;

/**
 * Application event that carries the Vaadin UI it refers to.
 */
public class PortalReadyEvent extends ApplicationEvent {

    /**
     * Stored as passed in, with no null check.
     */
    private final UI ui;

    public PortalReadyEvent(Object source, UI ui) {
        super(source);
        this.ui = ui;
    }

    public UI getUi() {
        return ui;
    }
}
