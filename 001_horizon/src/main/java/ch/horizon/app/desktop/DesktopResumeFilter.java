/*
 * Servlet filter that binds a browser to the desktop session through the FINAVITA_LOCAL_RESUME
 * cookie. On each request it validates the cookie with DesktopAccess.resumes. It logs out any
 * backend user that is not a DesktopPrincipal, or whose browser lacks a valid cookie. When nobody
 * is authenticated and the cookie is valid, it signs in the granted account as a DesktopPrincipal
 * and saves that login before continuing the chain.
 */
package ch.horizon.app.desktop;

import ch.horizon.security.domain.BackendUser;
import ch.horizon.user.model.User;
import ch.horizon.user.service.UserService;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.logout.SecurityContextLogoutHandler;
import org.springframework.security.web.authentication.session.ChangeSessionIdAuthenticationStrategy;
import org.springframework.security.web.context.SecurityContextRepository;
import org.springframework.web.filter.OncePerRequestFilter;

public final class DesktopResumeFilter extends OncePerRequestFilter {
	public static final String COOKIE = "FINAVITA_LOCAL_RESUME";
	private final DesktopAccess access;
	private final UserService users;
	private final SecurityContextRepository repository;

	public DesktopResumeFilter(DesktopAccess access, UserService users, SecurityContextRepository repository) {
		this.access = access;
		this.users = users;
		this.repository = repository;
	}

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
		List<Cookie> cookies = request.getCookies() == null ? List.of() : Arrays.stream(request.getCookies()).filter(cookie -> COOKIE.equals(cookie.getName())).toList();
		// Exactly one cookie with that name is required; two cookies of that name fail even if one
		// is valid.
		var authorizedBrowser = cookies.size() == 1 && access.resumes(cookies.getFirst().getValue());
		var current = SecurityContextHolder.getContext().getAuthentication();
		// Principals that are not BackendUser are left signed in.
		if (current != null && current.getPrincipal() instanceof BackendUser && (!(current.getPrincipal() instanceof DesktopPrincipal) || !authorizedBrowser))
			new SecurityContextLogoutHandler().logout(request, response, current);
		if (SecurityContextHolder.getContext().getAuthentication() == null && authorizedBrowser) {
			var grant = access.grant();
			// The granted account must exist and belong to the granted tenant; otherwise the
			// exception aborts the request before the chain runs.
			User user = users.findByIdWithTenant(grant.accountId()).orElseThrow(DesktopGrantException::new);
			if (user.getTenant().getId() != grant.tenantId()) throw new DesktopGrantException();
			var principal = new DesktopPrincipal(user, access);
			var authentication = UsernamePasswordAuthenticationToken.authenticated(principal, null, principal.getAuthorities());
			// The session id changes before the new context is saved, so the login is stored under
			// the new id.
			new ChangeSessionIdAuthenticationStrategy().onAuthentication(authentication, request, response);
			var context = SecurityContextHolder.createEmptyContext();
			context.setAuthentication(authentication);
			SecurityContextHolder.setContext(context);
			// Saving to the repository lets later requests find the login without re-reading the
			// cookie.
			repository.saveContext(context, request, response);
		}
		chain.doFilter(request, response);
	}
}
