/*
 * Servlet filter that answers a few retired public paths itself for GET and HEAD. Four paths are
 * redirected permanently to fixed external pages. "/blog" gets 410 Gone with a noindex header and
 * a short HTML page, whose body is skipped for HEAD. Every other request is passed down the chain
 * unchanged.
 */
package ch.horizon.ui.security;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Map;

import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.util.HtmlUtils;

final class RetiredPublicPageFilter extends OncePerRequestFilter {

	private static final Map<String, String> DESTINATIONS = Map.of(
			"/about", "https://www.kassaro.example/ueber-uns/",
			"/partners", "https://www.kassaro.example/kontakt/",
			"/compliance", "https://www.kassaro.example/verantwortung/",
			"/pricing", "https://www.kassaro.example/preise/"
	);

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
			throws ServletException, IOException {
		// Other methods pass through, so a POST to "/about" still reaches the application.
		if (!"GET".equals(request.getMethod()) && !"HEAD".equals(request.getMethod())) {
			chain.doFilter(request, response);
			return;
		}
		// With context "/app", the URI "/app/pricing/" becomes "/pricing/" and then "/pricing";
		// only one trailing slash is removed, so "/pricing//" does not match, and "/" becomes ""
		// and also does not match.
		String path = request.getRequestURI().substring(request.getContextPath().length());
		if (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		String target = DESTINATIONS.get(path);
		if (target != null) {
			response.setStatus(HttpServletResponse.SC_MOVED_PERMANENTLY);
			response.setHeader(HttpHeaders.LOCATION, target);
			// Returning without calling the chain ends the request with only the status and
			// Location header.
			return;
		}
		if ("/blog".equals(path)) {
			response.setStatus(HttpServletResponse.SC_GONE);
			// Keeps search engines from indexing the 410 page.
			response.setHeader("X-Robots-Tag", "noindex");
			response.setContentType(MediaType.TEXT_HTML_VALUE + ";charset=UTF-8");
			// HEAD gets the same status and headers with an empty body.
			if (!"HEAD".equals(request.getMethod())) {
				response.getWriter().write("""
						<!doctype html><html lang="de"><head><meta charset="utf-8">
						<meta name="viewport" content="width=device-width, initial-scale=1">
						<title>Blog eingestellt | Kassaro</title></head><body><main>
						<h1>Dieser Blog wurde eingestellt.</h1>
						<p>Hier wurden keine Beiträge veröffentlicht.</p>
						<p>Informationen zu Kassaro findest du auf unserer
						<a href="https://www.kassaro.example/">Produktwebsite</a>.</p>
						<p lang="en">This blog has been discontinued. Visit the
						<a href="https://www.kassaro.example/en/">Kassaro website</a>.</p>
						<p><a href="%s">Zur Anmeldung</a></p></main>
						<footer>© <a href="https://www.vendor.example/">Beispiel Software AG</a></footer></body></html>
						""".formatted(HtmlUtils.htmlEscape(request.getContextPath() + "/login")));
			}
			return;
		}
		chain.doFilter(request, response);
	}
}
