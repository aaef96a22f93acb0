/*
 * Checks the two-factor gate for two users. One has a second factor that is confirmed but not yet
 * verified in the session; the other is an admin who has none yet. The gate is checked once
 * through MockMvc requests and once through browserless navigation.
 */
package ch.horizon.shell.security;

import static ch.horizon.shell.test.ShellTestSupport.Accounts.signIn;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.authentication;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import ch.horizon.shell.ShellTestApplication;
import ch.horizon.shell.test.ShellTestSupport;
import ch.horizon.shell.view.TwoFactorChallengeView;
import ch.horizon.shell.view.TwoFactorSetupView;
import ch.horizon.user.model.Role;
import ch.horizon.user.model.User;

import com.vaadin.browserless.SpringBrowserlessTest;
import com.vaadin.browserless.ViewPackages;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.PermitAll;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.webmvc.test.autoconfigure.AutoConfigureMockMvc;
import org.springframework.http.MediaType;
import org.springframework.security.core.Authentication;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest(classes = ShellTestApplication.class)
@AutoConfigureMockMvc
@ViewPackages(packages = "ch.horizon.shell")
class TwoFactorEnforcementTest extends SpringBrowserlessTest {

    @Autowired
    private MockMvc mockMvc;
    @Autowired
    private ShellTestSupport.Accounts accounts;
    @Autowired
    private TwoFactorSessionService sessionService;

    @Test
    void sessionsWithoutASecondFactorAreHeldAtChallengeOrSetupUntilVerified() throws Exception {
        User user = accounts.create("second@example.com", "second", true, Role.USER);
        Authentication authentication = signIn(user);
        // An HTML request from an unverified session is redirected to /two-factor, while a JSON
        // request for the same path gets 403.
        mockMvc.perform(get("/workspace").accept(MediaType.TEXT_HTML).with(authentication(authentication)))
                .andExpect(redirectedUrl("/two-factor"));
        mockMvc.perform(get("/workspace").accept(MediaType.APPLICATION_JSON).with(authentication(authentication)))
                .andExpect(status().isForbidden());

        // Signs in again before navigating, so the context the browserless UI reads holds this
        // user.
        signIn(user);
        UI.getCurrent().navigate(Workspace.class);
        // The second factor is confirmed but not verified, so the challenge view replaces the
        // route until markVerified runs.
        assertInstanceOf(TwoFactorChallengeView.class, getCurrentView());
        sessionService.markVerified(user);
        UI.getCurrent().navigate(Workspace.class);
        assertInstanceOf(Workspace.class, getCurrentView());

        // An admin account without a second factor is expected to be sent to the setup view
        // instead of the route.
        signIn(accounts.create("new-admin@example.com", "new-admin", false, Role.ADMIN, Role.USER));
        UI.getCurrent().navigate(Workspace.class);
        assertInstanceOf(TwoFactorSetupView.class, getCurrentView());
        // The setup view must show at least one image whose source is a Base64 SVG data URI, the
        // form TwoFactorQrCode produces.
        assertTrue($(Image.class).all().stream().anyMatch(image -> image.getSrc().startsWith("data:image/svg+xml;base64,")));
    }

    /**
     * Test route open to any signed-in user, so only the two-factor gate can redirect it.
     */
    @Route("workspace")
    @PermitAll
    static class Workspace extends Div {
    }
}
