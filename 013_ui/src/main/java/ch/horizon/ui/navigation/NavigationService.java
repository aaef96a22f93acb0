/*
 * Moves the browser to a view class or a location string in one of two ways. The overloads without
 * a UI argument act on the UI bound to the calling thread through UI.getCurrent, and when there is
 * none they only log a warning. The overloads taking a UI run the navigation inside ui.access,
 * which holds the session lock, so they can be called from threads other than the request thread;
 * a null UI is ignored without logging.
 */
package ch.horizon.ui.navigation;

import ch.horizon.core.logging.StructuredLogEvent;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.router.HasUrlParameter;
import com.vaadin.flow.router.QueryParameters;
import com.vaadin.flow.server.Command;

import java.io.Serializable;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Session-scoped with a class-based proxy, so singleton beans can hold this service and each call
 * reaches the instance of the current Vaadin session.
 */
@Service
@Scope(value = "vaadin-session", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class NavigationService {

    private static final Logger LOG = LoggerFactory.getLogger(NavigationService.class);

    public void navigate(Class<? extends Component> navigationTarget) {
        getUI().ifPresent(ui -> ui.navigate(navigationTarget));
    }

    public <T, C extends Component & HasUrlParameter<T>> void navigate(Class<? extends C> navigationTarget, T parameter) {
        getUI().ifPresent(ui -> ui.navigate(navigationTarget, parameter));
    }

    public <T, C extends Component & HasUrlParameter<T>> void navigate(Class<? extends C> navigationTarget,
                                                                      T parameter, QueryParameters queryParameters) {
        getUI().ifPresent(ui -> ui.navigate(navigationTarget, parameter, queryParameters));
    }

    public void navigate(String location) {
        getUI().ifPresent(ui -> ui.navigate(location));
    }

    public void navigate(UI ui, Class<? extends Component> navigationTarget) {
        if (ui != null) {
            // The intersection cast makes the lambda Serializable, so the command handed to access
            // stays serializable along with the session state.
            ui.access((Command & Serializable) () -> ui.navigate(navigationTarget));
        }
    }

    public <T, C extends Component & HasUrlParameter<T>> void navigate(UI ui, Class<? extends C> navigationTarget,
                                                                      T parameter) {
        if (ui != null) {
            ui.access((Command & Serializable) () -> ui.navigate(navigationTarget, parameter));
        }
    }

    public <T, C extends Component & HasUrlParameter<T>> void navigate(UI ui, Class<? extends C> navigationTarget,
                                                                      T parameter, QueryParameters queryParameters) {
        if (ui != null) {
            ui.access((Command & Serializable) () -> ui.navigate(navigationTarget, parameter, queryParameters));
        }
    }

    public void navigate(UI ui, String location) {
        if (ui != null) {
            ui.access((Command & Serializable) () -> ui.navigate(location));
        }
    }

    /**
     * Empty when no UI is bound to the thread, as on background threads outside ui.access; the
     * navigate overloads then do nothing beyond the warning logged here.
     */
    protected Optional<UI> getUI() {
        Optional<UI> ui = Optional.ofNullable(UI.getCurrent());
        if (ui.isEmpty()) {
            StructuredLogEvent.operational("NAVIGATION_WITHOUT_UI", "ui")
                    .logWarn(LOG, "Navigation attempted without active UI");
        }
        return ui;
    }
}
