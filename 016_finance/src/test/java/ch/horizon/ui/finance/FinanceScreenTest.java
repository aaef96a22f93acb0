/*
 * Base class for the browserless Spring screen tests. Each test signs in a fresh user of its own
 * tenant with the wanted roles and feature keys, navigates to a view, checks the grid's row count,
 * starts a new entry, fills the form by translation-key label and saves. startNew stores the
 * screen in the view field, which fill(String, Object) and saveAndExpect read, so open or startNew
 * must run before them. Every lookup filters through shown, so a query matches only components a
 * user could actually see.
 */
package ch.horizon.ui.finance;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.horizon.shell.test.ShellTestSupport.Accounts;
import ch.horizon.ui.base.view.BaseEntityView;
import ch.horizon.user.model.Role;
import ch.horizon.user.model.User;

import com.vaadin.browserless.SpringBrowserlessTest;
import com.vaadin.browserless.ViewPackages;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;

import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.webmvc.test.autoconfigure.AutoConfigureMockMvc;

/**
 * Shared steps of the screen tests: a customer of a tenant of its own signs in with the features
 * a screen needs, opens it, sees its rows and saves a new one through the screen's form. Field
 * labels show their translation keys here, so a field is found by the end of its key.
 */
@SpringBootTest(classes = FinanceUiTestApplication.class)
@AutoConfigureMockMvc
@ViewPackages(packages = {"ch.horizon.ui.finance", "ch.horizon.shell"})
public abstract class FinanceScreenTest extends SpringBrowserlessTest {

    // Creates the user, grants feature keys to its tenant and signs it in.
    @Autowired
    protected Accounts accounts;

    // Set only by startNew and null until then. The form and grid helpers below dereference it.
    protected BaseEntityView<?, ?, ?, ?> view;

    protected void signIn(String... featureKeys) {
        // Every user gets Role.USER, and this overload adds no other role.
        signIn(Set.of(Role.USER), featureKeys);
    }

    protected void signIn(Role role, String... featureKeys) {
        // Adds one extra role on top of Role.USER. Passing Role.USER here makes Set.of throw,
        // because set literals reject duplicates.
        signIn(Set.of(Role.USER, role), featureKeys);
    }

    /** Signs in, second factor verified, a user of a new tenant of its own entitled to the features. */
    private void signIn(Set<Role> roles, String... featureKeys) {
        // A random UUID keeps each user's name and address apart from those created by earlier
        // tests in the same Spring context.
        String name = "customer-" + UUID.randomUUID();
        User user = accounts.create(name + "@example.com", name, true, roles.toArray(Role[]::new));
        // Features are granted to the user's tenant, not to the user itself.
        accounts.entitle(user.getTenant(), featureKeys);
        accounts.signInVerified(user);
    }

    /** Opens the screen, expects the given number of rows and starts a new entry. */
    protected <V extends BaseEntityView<?, ?, ?, ?>> V open(Class<V> screen, int rows) {
        V opened = navigate(screen);
        startNew(opened, rows);
        return opened;
    }

    /** Expects the given number of rows on the current screen and starts a new entry, from the empty state if shown. */
    protected void startNew(BaseEntityView<?, ?, ?, ?> screen, int rows) {
        view = screen;
        // Counts rows through the grid tester, so the test fails before any click if the screen
        // lists more or fewer entities than the test set up.
        assertEquals(rows, test(view.getGrid()).size());
        // An empty screen may hide the toolbar's add button and offer an empty-state action
        // instead. single() fails if none or several of these are shown.
        Button add = shown(view.getAddButton()) ? view.getAddButton()
                : $(Button.class).withClassName("flow-entity-workbench-empty-action").withCondition(this::shown).single();
        test(add).click();
    }

    /** Lets background loads finish and their results reach the screen. */
    protected void settle() {
        // Loops while the UI keeps a poll interval above zero: at most 200 rounds of 25 ms, about
        // five seconds. After that it returns without failing, so a later assertion reports any
        // load still pending.
        for (int round = 0; round < 200 && UI.getCurrent().getPollInterval() > 0; round++) {
            try {
                Thread.sleep(25);
            } catch (InterruptedException exception) {
                // Restores the interrupt flag and keeps going; the round limit still ends the
                // loop.
                Thread.currentThread().interrupt();
            }
            roundTrip();
        }
    }

    protected boolean shown(Component component) {
        // A component counts as shown only if it and every ancestor are visible. A component
        // without a parent ends the recursion as shown. For example, a visible field inside a
        // hidden layout yields false.
        return component.isVisible() && component.getParent().map(this::shown).orElse(true);
    }

    protected void fill(String field, Object value) {
        fill(view.getForm(), field, value);
    }

    @SuppressWarnings("unchecked")
    protected void fill(Component scope, String field, Object value) {
        ((HasValue<?, Object>) $(Component.class).from(scope).withLabelContaining("." + field + "}")
                .withCondition(this::shown).single()).setValue(value);
    }

    protected void click(String className) {
        // Has no shown filter, so exactly one button with this class must exist anywhere in the
        // UI.
        test($(Button.class).withClassName(className).single()).click();
    }

    /** Clicks the one shown button whose text ends with the given translation key. */
    protected void press(String key) {
        // The closing brace matches any key ending with the given one, so "button.save" would also
        // match "global.button.save}". shown and single() then require exactly one visible match.
        test($(Button.class).withTextContaining(key + "}").withCondition(this::shown).single()).click();
    }

    /** Saves the form and expects one row more in the grid. */
    protected void saveAndExpect(int rows) {
        click("entity-form-action-save");
        // The count is read right after the click, so the grid must already be refreshed when the
        // save click has been handled.
        assertEquals(rows, test(view.getGrid()).size());
    }
}
