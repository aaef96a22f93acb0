/*
 * Handles the desktop online sign-in round trip and the owner data export, only when the desktop
 * profile is active and the identity flag is true. start redirects to the URL that
 * DesktopOnlineClient.begin builds. callback hands the request to complete, stores the returned
 * capability in a cookie and drops the old session. export streams a ZIP only if the signed-in
 * user matches the current DesktopGrant.
 */
package ch.horizon.app.desktop;

import ch.horizon.core.common.model.AppIdentifier;
import ch.horizon.security.domain.AuthenticatedUser;
import ch.horizon.user.model.User;
import ch.horizon.user.service.DataExportService;

import jakarta.annotation.security.RolesAllowed;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;

@Controller
@Profile("desktop")
@ConditionalOnProperty(name = "finavita.desktop.identity.enabled", havingValue = "true")
public class DesktopController {
  private final DesktopOnlineClient online;
  private final DesktopAccess access;
  private final AuthenticatedUser user;
  private final DataExportService exports;

  public DesktopController(
      DesktopOnlineClient online,
      DesktopAccess access,
      AuthenticatedUser user,
      DataExportService exports) {
    this.online = online;
    this.access = access;
    this.user = user;
    this.exports = exports;
  }

  @GetMapping("/desktop/start")
  public void start(HttpServletRequest request, HttpServletResponse response) throws Exception {
    // no-store and no-referrer keep the redirect and its target URL out of caches and Referer
    // headers.
    response.setHeader("Cache-Control", "no-store");
    response.setHeader("Referrer-Policy", "no-referrer");
    response.sendRedirect(online.begin(request));
  }

  @GetMapping("/desktop/callback")
  public void callback(HttpServletRequest request, HttpServletResponse response) throws Exception {
    response.setHeader("Cache-Control", "no-store");
    response.setHeader("Referrer-Policy", "no-referrer");
    try {
      String capability = online.complete(request);
      Cookie cookie = new Cookie("FINAVITA_LOCAL_RESUME", capability);
      cookie.setHttpOnly(true);
      cookie.setPath("/");
      // 31536000 seconds is 365 days.
      cookie.setMaxAge(31536000);
      // Lax still sends the cookie on top-level navigations back to the app, such as the redirect
      // below.
      cookie.setAttribute("SameSite", "Lax");
      response.addCookie(cookie);
      // Invalidating the existing session means the next request starts a fresh one alongside the
      // new cookie.
      if (request.getSession(false) != null) {
        request.getSession(false).invalidate();
      }
      response.sendRedirect("/desktop?open");
    } catch (RuntimeException ex) {
      response.sendRedirect("/desktop?connection-failed");
    }
  }

  @GetMapping("/desktop/export")
  @RolesAllowed("USER")
  public void export(HttpServletResponse response) throws Exception {
    User owner = user.get().orElseThrow(DesktopGrantException::new);
    DesktopGrant grant = access.grant();
    // Both account and tenant must match, and a mismatch throws before any header or body is
    // written.
    if (owner.getId() != grant.accountId()
        || owner.getTenant().getId() != grant.tenantId()) {
      throw new DesktopGrantException();
    }
    // Headers are set before the body because they can't change once the output stream has been
    // written.
    response.setHeader("Cache-Control", "no-store");
    response.setHeader("Content-Disposition", "attachment; filename=finavita-local-data.zip");
    response.setContentType("application/zip");
    exports.writeReadOnlyOwnerExport(owner, AppIdentifier.FINFLOW, response.getOutputStream());
  }
}
