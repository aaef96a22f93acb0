/*
 * Hooks a before-enter listener into every new Vaadin UI. It sends the application root to the
 * overview or the login page, depending on whether a user is authenticated. Listed retired paths
 * go to the external website and "/blog" goes to the application's own blog under the context
 * path. Every other navigation passes through unchanged. The context path is read once, when the
 * UI is initialised, and is reused for all of that UI's navigations.
 */
package ch.horizon.ui.common;

import ch.horizon.security.domain.AuthenticatedUser;

import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterListener;
import com.vaadin.flow.server.ServiceInitEvent;
import com.vaadin.flow.server.UIInitListener;
import com.vaadin.flow.server.VaadinService;
import com.vaadin.flow.server.VaadinServiceInitListener;

import java.io.Serializable;

import org.springframework.stereotype.Component;

/**
 * Redirects navigation to retired public paths to the public website or the blog, and the application root to the
 * overview or the login.
 */
@Component
public class RetiredPublicNavigation implements VaadinServiceInitListener {

	private final AuthenticatedUser authenticatedUser;

	public RetiredPublicNavigation(AuthenticatedUser authenticatedUser) {
		this.authenticatedUser = authenticatedUser;
	}

	@Override
	public void serviceInit(ServiceInitEvent event) {
		event.getSource().addUIInitListener((UIInitListener & Serializable) init -> {
			// Taken from the request that creates the UI and captured by the listener below.
			final String contextPath = VaadinService.getCurrentRequest().getContextPath();
			init.getUI().addBeforeEnterListener((BeforeEnterListener & Serializable) navigation ->
					beforeEnter(navigation, contextPath));
		});
	}

	void beforeEnter(BeforeEnterEvent event, String contextPath) {
		// Vaadin location paths carry no leading slash, so one is added to match the route keys;
		// the empty root path becomes "/".
		final String path = "/" + event.getLocation().getPath();
		if ("/".equals(path)) {
			event.forwardTo(authenticatedUser.get().isPresent() ? "overview" : "login");
			return;
		}

		// The website mapping is checked before the blog test; "/blog" has no website entry, so it
		// falls through to the internal redirect.
		final String target = FinavitaPublicRoutes.websiteUrl(path, event.getUI().getLocale());
		if (target != null) {
			event.forwardToUrl(target);
		} else if (FinavitaPublicRoutes.isBlog(path)) {
			event.forwardToUrl(contextPath + "/blog");
		}
	}
}
