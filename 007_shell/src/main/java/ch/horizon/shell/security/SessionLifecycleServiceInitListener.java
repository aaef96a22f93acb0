package ch.horizon.shell.security;

import com.vaadin.flow.server.ServiceInitEvent;
import com.vaadin.flow.server.SessionDestroyEvent;
import com.vaadin.flow.server.SessionDestroyListener;
import com.vaadin.flow.server.VaadinServiceInitListener;
import com.vaadin.flow.server.WrappedSession;

import org.springframework.stereotype.Component;

/**
 * Keeps server-side authentication tied to Vaadin session lifetime.
 *
 * When a Vaadin session is destroyed, the underlying HTTP session is
 * invalidated as well, so a new navigation must authenticate again.
 * Also registers the system messages provider.
 */
@Component
public class SessionLifecycleServiceInitListener
        implements VaadinServiceInitListener, SessionDestroyListener {

    private final HorizonSystemMessagesProvider systemMessagesProvider;

    public SessionLifecycleServiceInitListener(
            HorizonSystemMessagesProvider systemMessagesProvider) {
        this.systemMessagesProvider = systemMessagesProvider;
    }

    @Override
    public void serviceInit(ServiceInitEvent event) {
        event.getSource().setSystemMessagesProvider(systemMessagesProvider);
        // Every Vaadin session destroyed by this service from now on triggers sessionDestroy.
        event.getSource().addSessionDestroyListener(this);
    }

    @Override
    public void sessionDestroy(SessionDestroyEvent event) {
        // The wrapped HTTP session can already be gone, in which case it is null.
        WrappedSession httpSession = event.getSession().getSession();
        if (httpSession != null) {
            try {
                // The servlet API throws IllegalStateException when the session was already
                // invalidated.
                httpSession.invalidate();
            } catch (IllegalStateException ignored) {
                // The session is already invalidated.
            }
        }
    }
}
