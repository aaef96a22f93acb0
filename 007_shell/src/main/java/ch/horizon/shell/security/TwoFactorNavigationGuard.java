/*
 * Enforces two-factor setup and challenge inside the Vaadin router: every UI created by the
 * service gets a before-enter listener that forwards a signed-in user to two-factor setup or to
 * the two-factor challenge before a non-public route is entered. Before the challenge forward, the
 * requested location with its query parameters is stored in TwoFactorSessionService.
 */
package ch.horizon.shell.security;

import ch.horizon.user.model.User;
import ch.horizon.user.service.TwoFactorService;

import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterListener;
import com.vaadin.flow.server.ServiceInitEvent;
import com.vaadin.flow.server.UIInitListener;
import com.vaadin.flow.server.VaadinServiceInitListener;

import java.io.Serializable;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class TwoFactorNavigationGuard implements VaadinServiceInitListener {

    private static final Set<String> PUBLIC_AUTH_ROUTES = Set.of(
            "login", "two-factor", "two-factor/setup", "register", "activate", "forgot-password",
            "reset-password", "resend-activation", "demo", "pricing", "security", "about", "blog",
            "partners", "contact", "imprint", "privacy", "terms", "compliance");

    private final SecurityService securityService;
    private final TwoFactorService twoFactorService;
    private final TwoFactorSessionService sessionService;

    public TwoFactorNavigationGuard(SecurityService securityService, TwoFactorService twoFactorService,
            TwoFactorSessionService sessionService) {
        this.securityService = securityService;
        this.twoFactorService = twoFactorService;
        this.sessionService = sessionService;
    }

    @Override
    public void serviceInit(ServiceInitEvent event) {
        event.getSource().addUIInitListener((UIInitListener & Serializable) uiInitEvent -> uiInitEvent.getUI()
                .addBeforeEnterListener((BeforeEnterListener & Serializable) this::beforeEnter));
    }

    private void beforeEnter(BeforeEnterEvent event) {
        // Checked first because getUser expects a present user.
        if (!securityService.isLoggedIn()) {
            return;
        }

        // Vaadin location paths carry no leading slash, matching the form of the entries in
        // PUBLIC_AUTH_ROUTES.
        String path = event.getLocation().getPath();
        if (isPublicAuthRoute(path)) {
            return;
        }

        User user = securityService.getUser();
        if (twoFactorService.requiresTwoFactorSetup(user)) {
            event.forwardTo("two-factor/setup");
            return;
        }
        // Setup takes precedence over the challenge; unlike the challenge, the setup forward
        // stores no intended route.
        if (twoFactorService.requiresTwoFactorChallenge(user) && !sessionService.isVerified(user)) {
            sessionService.setIntendedRoute(event.getLocation().getPathWithQueryParameters());
            event.forwardTo("two-factor");
        }
    }

    private static boolean isPublicAuthRoute(String path) {
        if (PUBLIC_AUTH_ROUTES.contains(path)) {
            return true;
        }
        // A route also covers its subpaths: blog/post is public through blog, while blogger is
        // not.
        return PUBLIC_AUTH_ROUTES.stream()
                .anyMatch(route -> path.startsWith(route + "/"));
    }
}
