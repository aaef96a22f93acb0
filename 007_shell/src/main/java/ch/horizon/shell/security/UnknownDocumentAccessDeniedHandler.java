/*
 * Replaces the access-denied response with a 404 for browser page loads of paths that no MVC
 * controller maps, forwarding them to a not-found page. Every other denial goes to Spring's
 * default AccessDeniedHandlerImpl. handle first applies the header-based document check, then asks
 * every RequestMappingHandlerMapping bean whether it has a handler.
 */
package ch.horizon.shell.security;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.http.MediaType;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.web.access.AccessDeniedHandler;
import org.springframework.security.web.access.AccessDeniedHandlerImpl;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

final class UnknownDocumentAccessDeniedHandler implements AccessDeniedHandler {

    private final ObjectProvider<RequestMappingHandlerMapping> controllerMappings;
    private final AccessDeniedHandler fallback = new AccessDeniedHandlerImpl();

    UnknownDocumentAccessDeniedHandler(ObjectProvider<RequestMappingHandlerMapping> controllerMappings) {
        this.controllerMappings = controllerMappings;
    }

    @Override
    public void handle(HttpServletRequest request, HttpServletResponse response, AccessDeniedException exception)
            throws IOException, ServletException {
        if (isBrowserDocument(request) && !hasController(request)) {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            // The path is taken relative to the context path so it can be forwarded inside the
            // same application.
            String path = request.getRequestURI().substring(request.getContextPath().length());
            // Keep the path depth so relative resources of the not-found page resolve the same way
            int separators = (int) path.chars().filter(character -> character == '/').count();
            // A path with three slashes, such as "/a/b/c", forwards to "/not-found/_/_". A single
            // slash, or none, gives plain "/not-found".
            String bootstrapPath = "/not-found" + "/_".repeat(Math.max(0, separators - 1));
            request.getRequestDispatcher(bootstrapPath).forward(request, response);
            return;
        }
        fallback.handle(request, response, exception);
    }

    private boolean hasController(HttpServletRequest request) {
        try {
            // Mappings are asked in bean order, and the first one returning a handler settles it.
            for (RequestMappingHandlerMapping mapping : controllerMappings.orderedStream().toList()) {
                if (mapping.getHandler(request) != null) {
                    return true;
                }
            }
            return false;
        } catch (Exception exception) {
            // When the lookup fails, assume a controller exists and let the regular handler respond
            return true;
        }
    }

    private static boolean isBrowserDocument(HttpServletRequest request) {
        // Only GET and HEAD can be page loads; any other method keeps the normal denial.
        if (!"GET".equals(request.getMethod()) && !"HEAD".equals(request.getMethod())) {
            return false;
        }
        String destination = request.getHeader("Sec-Fetch-Dest");
        // Requests without Sec-Fetch-Dest still pass this check, and the Accept header decides. A
        // navigation passed on by the service worker arrives with destination "empty" and mode
        // "navigate"; it is a document load too.
        if (destination != null && !"document".equals(destination) && !"iframe".equals(destination)
                && !"navigate".equals(request.getHeader("Sec-Fetch-Mode"))) {
            return false;
        }
        String accept = request.getHeader("Accept");
        if (accept == null) {
            return false;
        }
        try {
            return MediaType.parseMediaTypes(accept).stream()
                    .anyMatch(type -> type.getQualityValue() > 0 && "text".equals(type.getType())
                            && "html".equals(type.getSubtype()));
        } catch (IllegalArgumentException exception) {
            // An unparsable Accept header is treated as not a document, leaving the default
            // handler in charge.
            return false;
        }
    }
}
