/*
 * Replaces the standard security service when the desktop profile is active and the property
 * finavita.desktop.identity.enabled is "true". On logout it first clears the stored resume state
 * through DesktopAccess, then tells the browser to delete the resume cookie, and only then runs
 * the inherited logout.
 */
package ch.horizon.app.desktop;

import ch.horizon.security.domain.AuthenticatedUser;
import ch.horizon.shell.security.SecurityService;
import ch.horizon.shell.security.TwoFactorSessionService;

import com.vaadin.flow.server.VaadinServletResponse;

import jakarta.servlet.http.Cookie;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Profile;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.web.context.SecurityContextRepository;
import org.springframework.stereotype.Component;

@Component
@Primary
@Profile("desktop")
@ConditionalOnProperty(name = "finavita.desktop.identity.enabled", havingValue = "true")
public class DesktopLogoutSecurityService extends SecurityService {

    private final DesktopAccess access;

    public DesktopLogoutSecurityService(AuthenticatedUser authenticatedUser,
            TwoFactorSessionService twoFactorSessions, SecurityContextRepository securityContextRepository,
            AuthenticationManager authenticationManager, DesktopAccess access) {
        super(authenticatedUser, twoFactorSessions, securityContextRepository, authenticationManager);
        this.access = access;
    }

    /**
     * Reports password management as handled outside this application.
     */
    public boolean isPasswordManagementExternal() {
        return true;
    }

    @Override
    public void logout() {
        access.clearResume();
        // An empty value with a max age of 0 asks the browser to delete the cookie. The path must
        // be "/" so it matches the cookie being deleted.
        var cookie = new Cookie("FINAVITA_LOCAL_RESUME", "");
        cookie.setMaxAge(0);
        cookie.setPath("/");
        cookie.setHttpOnly(true);
        cookie.setAttribute("SameSite", "Lax");
        // Requires a current Vaadin servlet response, so logout must run within a Vaadin request.
        VaadinServletResponse.getCurrent().getHttpServletResponse().addCookie(cookie);
        super.logout();
    }
}
