/*
 * Drives the signed-in account screens: user administration, profile, security and privacy. No
 * setup runs, so each test creates and signs in its own user of the role that the screen needs.
 * Forms are filled by the end of each label's translation key, buttons are found by class or by
 * the key shown in their text, and the results are read back from the user repository.
 */
package ch.horizon.ui.user.view;

import static ch.horizon.shell.test.ShellTestSupport.Accounts.PASSWORD;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.horizon.core.model.Currency;
import ch.horizon.shell.test.ShellTestSupport.Accounts;
import ch.horizon.ui.base.constant.AdminConstants;
import ch.horizon.ui.user.UserUiTestApplication;
import ch.horizon.user.encoder.UserPasswordEncoder;
import ch.horizon.user.model.PrivacyCaseType;
import ch.horizon.user.model.Role;
import ch.horizon.user.model.User;
import ch.horizon.user.model.UserStatus;
import ch.horizon.user.repository.UserRepository;

import com.vaadin.browserless.SpringBrowserlessTest;
import com.vaadin.browserless.ViewPackages;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.html.NativeLabel;

import java.util.Set;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * The signed-in account screens, each opened by a user of its role.
 */
@SpringBootTest(classes = UserUiTestApplication.class)
@ViewPackages(packages = {"ch.horizon.ui.user", "ch.horizon.shell"})
class AccountScreensTest extends SpringBrowserlessTest {

    @Autowired Accounts accounts;
    @Autowired UserRepository users;
    @Autowired UserPasswordEncoder passwordEncoder;

    @Test
    void usersAreListedAndSaved() {
        // Returns the signed-in administrator, whose tenant is later chosen for the new user.
        User admin = accounts.signInAdministrator();
        UserAdminView view = navigate(UserAdminView.class);
        // The grid must list every stored user.
        assertEquals(users.count(), test(view.getGrid()).size());

        test(view.getAddButton()).click();
        fill("name", "Nora");
        fill("email", "nora@example.com");
        fill("country", AdminConstants.Country.CH);
        fill("currency", Currency.CHF);
        fill("status", UserStatus.ACTIVE);
        // The roles field takes a Set of roles, not a single role.
        fill("roles", Set.of(Role.USER));
        fill("tenant", admin.getTenant());
        click("entity-form-action-save");

        assertEquals(UserStatus.ACTIVE, users.findByEmail("nora@example.com").orElseThrow().getStatus());
        var grid = test(view.getGrid());
        // The count is read again after saving, so the new user must appear in the refreshed grid.
        assertEquals(users.count(), grid.size());
        // Saved without a language, the user is listed with an empty language.
        int row = IntStream.range(0, grid.size()).filter(i -> "nora@example.com".equals(grid.getRow(i).getEmail())).findFirst().orElseThrow();
        // No grid order is assumed, so the row is found by email; the language cell is a label
        // component read by its column key.
        assertEquals("", ((NativeLabel) grid.getCellComponent(row, "language")).getText());
    }

    @Test
    void profileShowsAndSavesTheSignedInUser() {
        accounts.signInVerified(accounts.create("paul@example.com", "paul", false, Role.USER));
        navigate(UserProfileView.class);
        // The profile form opens filled with the signed-in user's data.
        assertEquals("paul@example.com", field("email").getValue());

        fill("name", "Paul Meier");
        click("entity-form-action-save");

        assertEquals("Paul Meier", users.findByEmail("paul@example.com").orElseThrow().getName());
    }

    @Test
    void securityChangesThePassword() {
        accounts.signInVerified(accounts.create("sara@example.com", "sara", false, Role.USER));
        navigate(UserSecurityView.class);

        // This button opens the password fields; the current password must be PASSWORD, the one
        // the user was created with.
        test($(Button.class).withTextContaining("password.change").single()).click();
        fill("current-password", PASSWORD);
        fill("new-password", "Neues-Passwort-2");
        fill("confirm-password", "Neues-Passwort-2");
        click("entity-form-action-save");

        assertTrue(passwordEncoder.matches("Neues-Passwort-2", users.findByEmail("sara@example.com").orElseThrow().getPassword()));
    }

    @Test
    void privacyRequestsAreFiledAndListed() {
        accounts.signInVerified(accounts.create("pia@example.com", "pia", false, Role.USER));
        navigate(UserPrivacyView.class);

        test($(Button.class).withTextContaining("privacy.request").single()).click();
        // The request dialog holds the only combo box in the UI, so single() finds it.
        $(ComboBox.class).single().setValue(PrivacyCaseType.EXPORT);
        test($(Button.class).withTextContaining("privacy.dialog.submit").single()).click();

        // Exactly one list row shows that the request was both saved and listed.
        assertEquals(1, $(Component.class).withClassName("user-account-self-service-privacy-list-row").all().size());
    }

    @SuppressWarnings("unchecked")
    private HasValue<?, Object> field(String name) {
        // Searches the whole UI for the single component whose label contains "." + name + "}".
        return (HasValue<?, Object>) $(Component.class).withLabelContaining("." + name + "}").single();
    }

    private void fill(String name, Object value) {
        field(name).setValue(value);
    }

    private void click(String className) {
        test($(Button.class).withClassName(className).single()).click();
    }
}
