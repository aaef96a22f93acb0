/*
 * Handles the plain form POST from the demo page by asking DemoLoginService to start a session.
 * Every outcome, success or failure, ends in a non-cacheable 303 redirect, and the catch blocks
 * choose the target: the overview on success, or the demo page with an error code.
 */
package ch.horizon.ui.demo;

import ch.horizon.core.data.base.exception.RateLimitExceededException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Starts a demo session from the posted demo form and redirects the browser
 * with a 303 response, either to the overview or back to the demo page with
 * an error code.
 */
@Controller
public class DemoLoginController {

    public static final String PATH = "/demo/start";

    private final DemoLoginService service;

    public DemoLoginController(DemoLoginService service) {
        this.service = service;
    }

    @PostMapping(PATH)
    public void start(
            @RequestParam(name = "variant", defaultValue = "") String variant,
            HttpServletRequest request,
            HttpServletResponse response
    ) {
        // Stays at the overview only when service.start returns without throwing.
        String target = "/overview";
        try {
            service.start(variant, request, response);
        } catch (DemoLoginService.RegularSessionException exception) {
            target = "/demo?demo-error=regular";
        } catch (RateLimitExceededException exception) {
            target = "/demo?demo-error=limited";
        } catch (Exception exception) {
            target = "/demo?demo-error=unavailable";
        }

        // no-store keeps the redirect response from being cached and replayed.
        response.setHeader("Cache-Control", "no-store");
        response.setStatus(HttpStatus.SEE_OTHER.value());
        // Prefixed with the context path, so under context "/app" a success redirects to
        // "/app/overview".
        response.setHeader("Location", request.getContextPath() + target);
    }
}
