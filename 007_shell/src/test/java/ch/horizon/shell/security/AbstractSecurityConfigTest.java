/*
 * Runs the shell's security configuration inside the full test application. View access is checked
 * through browserless Vaadin navigation and HTTP rules through MockMvc. Accounts.signIn sets the
 * security context that UI navigation reads, while MockMvc requests carry their authentication
 * explicitly through the authentication() post-processor. The last test drives
 * StrictCspServiceInitListener directly on a parsed page instead of a served one.
 */
package ch.horizon.shell.security;

import static ch.horizon.shell.test.ShellTestSupport.Accounts.signIn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.authentication;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import ch.horizon.shell.ShellTestApplication;
import ch.horizon.shell.error.AccessDeniedView;
import ch.horizon.shell.view.LoginView;
import ch.horizon.shell.test.ShellTestSupport;
import ch.horizon.user.model.Role;
import ch.horizon.user.model.User;

import com.vaadin.browserless.SpringBrowserlessTest;
import com.vaadin.browserless.ViewPackages;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.server.VaadinServletResponse;
import com.vaadin.flow.server.communication.IndexHtmlResponse;

import jakarta.annotation.security.RolesAllowed;

import java.security.SecureRandom;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.webmvc.test.autoconfigure.AutoConfigureMockMvc;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.core.Authentication;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest(classes = ShellTestApplication.class)
@AutoConfigureMockMvc
@ViewPackages(packages = "ch.horizon.shell")
class AbstractSecurityConfigTest extends SpringBrowserlessTest {

    @Autowired
    private MockMvc mockMvc;
    @Autowired
    private ShellTestSupport.Accounts accounts;
    @Autowired
    private TwoFactorSessionService twoFactorSessionService;

    @Test
    void anonymousUserAndAdminReachWhatTheirRolesAllow() throws Exception {
        // Nobody is signed in yet, so the admin route sends the anonymous caller to LoginView.
        UI.getCurrent().navigate(AdminArea.class);
        assertInstanceOf(LoginView.class, getCurrentView());
        // The status endpoint answers anonymous callers with 401 rather than a login redirect.
        mockMvc.perform(get("/pwa/session-status")).andExpect(status().isUnauthorized());

        // This user has no second factor, so only the role check decides, and USER lacks the ADMIN
        // role that AdminArea requires.
        Authentication user = signIn(accounts.create("user@example.com", "user", false, Role.USER));
        UI.getCurrent().navigate(AdminArea.class);
        assertInstanceOf(AccessDeniedView.class, getCurrentView());
        mockMvc.perform(get("/pwa/session-status").with(authentication(user))).andExpect(status().isNoContent());

        User adminUser = accounts.create("admin@example.com", "admin", true, Role.ADMIN, Role.USER);
        Authentication admin = signIn(adminUser);
        // The admin has a second factor enabled. Without markVerified the navigation would be held
        // at the challenge view, as TwoFactorEnforcementTest shows.
        twoFactorSessionService.markVerified(adminUser);
        UI.getCurrent().navigate(AdminArea.class);
        assertInstanceOf(AdminArea.class, getCurrentView());
        mockMvc.perform(get("/pwa/session-status").with(authentication(admin))).andExpect(status().isNoContent());
        // The actuator health endpoint is refused with 403 even to a signed-in admin.
        mockMvc.perform(get("/actuator/health").with(authentication(admin))).andExpect(status().isForbidden());
    }

    @Test
    void aNavigationPassedOnByTheServiceWorkerToAnUnknownPathGetsTheNotFoundPage() throws Exception {
        // The Sec-Fetch headers mark the request as a navigation passed on by the service worker.
        // The test expects a 404 forwarded to /not-found rather than a login page or a plain
        // error.
        Authentication user = signIn(accounts.create("user@example.com", "user", false, Role.USER));
        mockMvc.perform(get("/no-such-page").with(authentication(user)).accept(MediaType.TEXT_HTML)
                        .header("Sec-Fetch-Dest", "empty").header("Sec-Fetch-Mode", "navigate"))
                .andExpect(status().isNotFound())
                .andExpect(forwardedUrl("/not-found"));
    }

    @Test
    void errorDocsAreOpenToAnonymousCallers() throws Exception {
        // No authentication is attached, so the error docs view must render for anonymous callers.
        mockMvc.perform(get("/errors/forbidden")).andExpect(status().isOk()).andExpect(view().name("error-docs"));
    }

    @Test
    void responsesCarryTheCompatPolicyAndTheStrictIndexPageANoncePerResponse() throws Exception {
        // Without configured directives, the compat header equals the default string built by
        // HorizonCspProperties, which is why the expected value is constructed from nulls.
        mockMvc.perform(get("/pwa/start-status"))
                .andExpect(header().string("Content-Security-Policy",
                        new HorizonCspProperties(null, null, false, false, true).directives()))
                .andExpect(header().string("Reporting-Endpoints", "csp-endpoint=\"/csp-report\""));

        Document document = Jsoup.parse("<html><head><script type=\"module\" src=\"/VAADIN/build/index.js\"></script>"
                + "<link rel=\"modulepreload\" href=\"/VAADIN/build/chunk.js\"></head></html>");
        MockHttpServletResponse response = new MockHttpServletResponse();
        // The listener is given strict mode, true and its own SecureRandom. The assertions below
        // expect its policy under the report-only header.
        new StrictCspServiceInitListener(CspMode.STRICT, true, new SecureRandom())
                .applyStrictCsp(new IndexHtmlResponse(null, new VaadinServletResponse(response, null), document));

        String nonce = document.selectFirst("script[src=/VAADIN/build/index.js]").attr("nonce");
        // The listener is expected to add /csp/horizon-csp.js and to put one shared nonce on it,
        // on the Vaadin entry script and on the modulepreload link.
        assertEquals(nonce, document.selectFirst("script[src=/csp/horizon-csp.js]").attr("nonce"));
        assertEquals(nonce, document.selectFirst("link[rel=modulepreload]").attr("nonce"));
        String policy = response.getHeader("Content-Security-Policy-Report-Only");
        assertTrue(policy.contains("script-src 'nonce-" + nonce + "' 'strict-dynamic'"), policy);
        // 24 characters is the Base64 length of the 16 random bytes that
        // StrictCspPolicy.generateNonce produces.
        assertEquals(24, nonce.length());
    }

    @Route("admin-area")
    @RolesAllowed("ADMIN")
    static class AdminArea extends Div {
    }
}
