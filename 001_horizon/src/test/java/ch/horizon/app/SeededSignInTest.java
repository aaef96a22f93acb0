/*
 * Boots the whole application with the h2 profile and drives the login view without a browser. It
 * then checks sign-in success and failure, the health endpoints, the CSP smoke-fixture endpoint
 * with its token, and that an error's type URI points to a page that exists. The browserless
 * request factory is swapped once for the class and restored afterwards, and each test starts
 * signed out on the login view.
 */
package ch.horizon.app;

import static org.hamcrest.Matchers.startsWith;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import ch.horizon.Application;
import ch.horizon.core.error.GlobalExceptionHandler;
import ch.horizon.security.domain.BackendUser;
import ch.horizon.shell.security.SecurityService;
import ch.horizon.shell.view.LoginView;
import ch.horizon.ui.overview.FinavitaOverviewView;

import com.vaadin.browserless.SpringBrowserlessTest;
import com.vaadin.browserless.ViewPackages;
import com.vaadin.browserless.internal.MockVaadin;
import com.vaadin.browserless.mocks.MockHttpSession;
import com.vaadin.browserless.mocks.MockRequest;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextField;

import java.net.URI;

import kotlin.jvm.functions.Function1;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.webmvc.test.autoconfigure.AutoConfigureMockMvc;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The application starts with profile h2, its seeded user signs in through the login view, its health
 * probes answer, its error answers link to their pages on this application, and the CSP smoke
 * fixtures are made for the seeded administrator.
 */
@SpringBootTest(classes = Application.class, properties = {"horizon.csp.smoke-fixtures.enabled=true",
        "horizon.csp.smoke-fixtures.token=smoke-token"})
@ActiveProfiles("h2")
@AutoConfigureMockMvc
@ViewPackages(packages = "ch.horizon")
class SeededSignInTest extends SpringBrowserlessTest {

    @Autowired
    private SecurityService securityService;
    @Autowired
    private MockMvc mockMvc;
    @Autowired
    private GlobalExceptionHandler errors;

    // The factory that was in place before this class ran, kept so restoreRequests can put it
    // back.
    private static Function1<MockHttpSession, MockRequest> defaultRequests;

    /**
     * The login changes the session id; the browserless request leaves that unimplemented, so it
     * answers here as a container whose session keeps its one id (Spring then only warns).
     */
    @BeforeAll
    static void requestsThatAllowTheSessionIdChange() {
        defaultRequests = MockVaadin.INSTANCE.getMockRequestFactory();
        // Every mock request made after this point comes from this factory, so the override covers
        // all tests in the class.
        MockVaadin.INSTANCE.setMockRequestFactory(session -> new MockRequest(session) {
            @Override
            public boolean isRequestedSessionIdValid() {
                return true;
            }

            @Override
            public String changeSessionId() {
                // Hands back the current id unchanged instead of a new one.
                return getSession().getId();
            }
        });
    }

    @AfterAll
    static void restoreRequests() {
        // Restores the shared MockVaadin singleton, so later test classes get the default requests
        // again.
        MockVaadin.INSTANCE.setMockRequestFactory(defaultRequests);
    }

    @BeforeEach
    void openLogin() {
        // Drops any authentication a previous test left on the thread, so each test begins signed
        // out.
        SecurityContextHolder.clearContext();
        navigate(LoginView.class);
    }

    @Test
    void seededUserSignsInAndReachesTheOverview() {
        // Credentials of the user that the h2 profile seeds.
        signIn("user@sample-company.example", "user");
        assertInstanceOf(FinavitaOverviewView.class, getCurrentView());
        // The principal must be the application's own BackendUser, with the seeded email as its
        // username.
        var principal = SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        assertEquals("user@sample-company.example", assertInstanceOf(BackendUser.class, principal).getUsername());
    }

    @Test
    void aWrongPasswordIsRefused() {
        signIn("user@sample-company.example", "wrong");
        // A refused login keeps the view on LoginView and shows the entry-error-message element.
        assertInstanceOf(LoginView.class, getCurrentView());
        assertFalse(securityService.isLoggedIn());
        assertTrue($(Div.class).withClassName("entry-error-message").single().isVisible());
    }

    @Test
    void theCspSmokeFixturesAreMadeForTheSeededAdministrator() throws Exception {
        // The header value matches the horizon.csp.smoke-fixtures.token property set on this test,
        // and the body must start with the /personas line.
        mockMvc.perform(post("/internal/csp-smoke-fixtures").header("X-CSP-Smoke-Token", "smoke-token"))
                .andExpect(status().isOk())
                .andExpect(content().string(startsWith("/personas\n")));
    }

    @Test
    void healthProbesAnswerWithTheStatus() throws Exception {
        // Both probes must answer with a JSON body whose status is UP.
        mockMvc.perform(get("/livez")).andExpect(content().json("{\"status\":\"UP\"}"));
        mockMvc.perform(get("/readyz")).andExpect(content().json("{\"status\":\"UP\"}"));
    }

    @Test
    void anErrorAnswerLinksToItsPageOnThisApplication() throws Exception {
        // Calls the handler directly to get the problem type URI it builds for an access denial.
        URI type = errors.handleAccessDeniedException(new AccessDeniedException("denied")).getType();
        assertEquals("http://localhost:8080/errors/forbidden", type.toString());
        // Only the path part is requested, since MockMvc serves this application without a real
        // host and port.
        mockMvc.perform(get(type.getPath())).andExpect(status().isOk());
    }

    private void signIn(String username, String password) {
        // single() fails unless exactly one matching component is on the view, so the login form
        // must keep one text field, one password field and one login-submit button.
        test($(TextField.class).single()).setValue(username);
        test($(PasswordField.class).single()).setValue(password);
        test($(Button.class).withClassName("login-submit").single()).click();
    }
}
