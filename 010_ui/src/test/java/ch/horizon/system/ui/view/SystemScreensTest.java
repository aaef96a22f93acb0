/*
 * Drives the release screens in a browserless Vaadin UI on the full Spring context. Each test
 * signs in the administrator, saves its rows straight through repositories and then navigates to a
 * screen. open checks the grid's row count and clicks add, fill sets a form field found by the key
 * in its label, and saveAndExpect clicks save and checks the row count. All three act on the view
 * field, so open or an explicit assignment must come first. ofRelease opens a relation screen
 * restricted to one release through the 'relation' query parameter.
 */
package ch.horizon.system.ui.view;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.horizon.core.common.model.AppIdentifier;
import ch.horizon.shell.test.ShellTestSupport.Accounts;
import ch.horizon.system.model.ChangelogEntry;
import ch.horizon.system.model.ChangelogType;
import ch.horizon.system.model.Release;
import ch.horizon.system.model.ReleaseStatus;
import ch.horizon.system.repository.ChangelogEntryRepository;
import ch.horizon.system.repository.ReleaseAcknowledgementRepository;
import ch.horizon.system.repository.ReleaseRepository;
import ch.horizon.system.ui.SystemUiTestApplication;
import ch.horizon.ui.base.view.BaseEntityView;

import com.vaadin.browserless.SpringBrowserlessTest;
import com.vaadin.browserless.ViewPackages;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.router.QueryParameters;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.webmvc.test.autoconfigure.AutoConfigureMockMvc;

/**
 * An administrator of the 'system' tenant opens each release screen, sees what exists and saves a
 * new row through the screen's form; a published release is shown once after sign-in until
 * acknowledged. Field labels show their translation keys here, so a field is found by its key.
 */
@SpringBootTest(classes = SystemUiTestApplication.class)
@AutoConfigureMockMvc
@ViewPackages(packages = {"ch.horizon.system.ui", "ch.horizon.shell"})
class SystemScreensTest extends SpringBrowserlessTest {

    // Comes from the shell test support and signs in the administrator used by every test.
    @Autowired Accounts accounts;
    @Autowired ReleaseRepository releases;
    @Autowired ChangelogEntryRepository entries;
    @Autowired ReleaseAcknowledgementRepository acknowledgements;

    // The screen that fill and saveAndExpect act on. It is set by open or assigned directly.
    private BaseEntityView<?, ?, ?, ?> view;

    @BeforeEach
    void signIn() {
        accounts.signInAdministrator();
    }

    @Test
    void releasesAreListedAndSaved() {
        release("1.0.0", ReleaseStatus.DRAFT);
        // The expected counts come from the repository and not from fixed numbers, because this
        // context has no rolled-back test transaction and rows from other tests may remain.
        open(navigate(ReleaseView.class), releases.count());
        fill("releaseVersion.label", "1.1.0");
        // The date field takes a LocalDate even though the helper sets a LocalDateTime on the
        // entity.
        fill("releaseDate.label", LocalDate.of(2025, 3, 1));
        fill("status.label", ReleaseStatus.DRAFT);
        fill("title.label", "Spring");
        saveAndExpect(releases.count() + 1);
    }

    @Test
    void changelogEntriesAreListedAndSaved() {
        Release release = release("2.0.0", ReleaseStatus.DRAFT);
        entry(release, AppIdentifier.PORTAL);
        open(navigate(ChangelogEntryView.class), entries.count());
        fill("description.label", "Faster lists");
        fill("type.label", ChangelogType.IMPROVEMENT);
        // The app field takes a Set as its value.
        fill("appidentifiers.label", Set.of(AppIdentifier.FINFLOW));
        // The release field accepts the saved entity itself.
        fill("release.label", release);
        saveAndExpect(entries.count() + 1);
    }

    @Test
    void changelogEntriesOfAReleaseAreListedAndSaved() {
        Release release = release("3.0.0", ReleaseStatus.DRAFT);
        entry(release, AppIdentifier.PORTAL);
        // Only the one entry of 3.0.0 is listed. The new entry reaches 2 without a release field
        // being filled, so it takes its release from the relation.
        open(ofRelease(ChangelogEntryReleaseRelationView.class, release), 1);
        fill("description.label", "New export");
        fill("type.label", ChangelogType.FEATURE);
        saveAndExpect(2);
    }

    @Test
    void changelogEntryOfAReleaseIsOpenedAndSaved() {
        ChangelogEntry entry = entry(release("5.0.0", ReleaseStatus.DRAFT), AppIdentifier.PORTAL);
        // Selecting the first row opens that entry for editing instead of using add, so the view
        // is captured by hand before fill.
        test(ofRelease(ChangelogEntryReleaseRelationView.class, entry.getRelease()).getGrid()).select(0);
        view = (BaseEntityView<?, ?, ?, ?>) getCurrentView();
        fill("description.label", "Edited entry");
        // Still one row, so the save updated the entry rather than adding one, as the repository
        // check below confirms.
        saveAndExpect(1);
        assertEquals("Edited entry", entries.findById(entry.getId()).orElseThrow().getDescription());
    }

    @Test
    void publishedReleaseIsShownOnceAndItsAcknowledgementListed() {
        Release release = release("4.0.0", ReleaseStatus.PUBLISHED);
        entry(release, AppIdentifier.FINFLOW);

        // After sign-in the published FINFLOW release shows its dialog. roundTrip lets the UI
        // finish its pending work first.
        navigate(ReleaseView.class);
        roundTrip();
        test($(Button.class).withClassName("changelog-dialog__acknowledge").single()).click();
        // Navigating again after acknowledging must not bring the dialog back.
        navigate(ReleaseView.class);
        roundTrip();

        assertEquals(0, $(Button.class).withClassName("changelog-dialog__acknowledge").all().size());
        // The relation view for this release lists the single user who acknowledged it.
        assertEquals(1, test(ofRelease(UserReleaseRelationView.class, release).getGrid()).size());
        assertEquals(1, acknowledgements.count());
    }

    private BaseEntityView<?, ?, ?, ?> ofRelease(Class<? extends Component> screen, Release release) {
        // The release id travels as the 'relation' query parameter, and roundTrip lets the
        // navigation finish before the view is read.
        UI.getCurrent().navigate(screen, QueryParameters.of("relation", release.getId().toString()));
        roundTrip();
        return (BaseEntityView<?, ?, ?, ?>) getCurrentView();
    }

    private void open(BaseEntityView<?, ?, ?, ?> screen, long rows) {
        view = screen;
        assertEquals(rows, test(view.getGrid()).size());
        test(view.getAddButton()).click();
    }

    // Labels show the raw key ending in a brace, so '.' + key + '}' finds the field: 'title.label'
    // matches a label ending in '.title.label}'. The cast is unchecked because each field has its
    // own value type.
    @SuppressWarnings("unchecked")
    private void fill(String field, Object value) {
        ((HasValue<?, Object>) $(Component.class).from(view.getForm()).withLabelContaining("." + field + "}").single())
                .setValue(value);
    }

    // The save button is found by its CSS class. The grid count afterwards shows whether the row
    // was stored.
    private void saveAndExpect(long rows) {
        test($(Button.class).withClassName("entity-form-action-save").single()).click();
        assertEquals(rows, test(view.getGrid()).size());
    }

    private Release release(String version, ReleaseStatus status) {
        Release release = new Release();
        release.setReleaseVersion(version);
        // A fixed date, so the screens see the same value whatever the clock says.
        release.setReleaseDate(LocalDateTime.of(2025, 1, 1, 0, 0));
        release.setStatus(status);
        release.setTitle("Release " + version);
        return releases.save(release);
    }

    private ChangelogEntry entry(Release release, AppIdentifier app) {
        ChangelogEntry entry = new ChangelogEntry();
        entry.setDescription("Entry of " + release.getReleaseVersion());
        entry.setType(ChangelogType.FEATURE);
        entry.setAppIdentifiers(Set.of(app));
        entry.setRelease(release);
        // Saved straight through the repository, so no screen or service logic takes part in
        // setting up the data.
        return entries.save(entry);
    }
}
