/*
 * Installs the single GlobalErrorHandler bean as the error handler of each new Vaadin session when
 * the service starts, so errors in any session reach the same handler.
 */
package ch.horizon.ui.base.error;

import com.vaadin.flow.server.ServiceInitEvent;
import com.vaadin.flow.server.SessionInitListener;
import com.vaadin.flow.server.VaadinServiceInitListener;

import java.io.Serializable;

import org.springframework.stereotype.Component;

@Component
public class PortalServiceInitListener implements VaadinServiceInitListener {

    private final GlobalErrorHandler globalErrorHandler;

    public PortalServiceInitListener(GlobalErrorHandler globalErrorHandler) {
        this.globalErrorHandler = globalErrorHandler;
    }

    @Override
    public void serviceInit(ServiceInitEvent event) {
        // The intersection cast makes the listener lambda Serializable along with the Vaadin
        // objects that hold it.
        event.getSource().addSessionInitListener((SessionInitListener & Serializable) sessionInitEvent -> sessionInitEvent
                .getSession().setErrorHandler(globalErrorHandler));
    }

}
