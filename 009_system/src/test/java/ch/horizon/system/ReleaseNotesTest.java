/*
 * Tests release notes per app and per user with real commits. The class opts out of the test
 * transaction, so every save and acknowledgement is committed and clean deletes the rows
 * afterwards. The release helper saves a Release through ReleaseService and attaches one changelog
 * entry for a single app. That entry is what makes the release appear for that app in
 * getUnacknowledgedReleases. The tests then query and acknowledge through ChangelogEntryService
 * and count through ReleaseAcknowledgementService.
 */
package ch.horizon.system;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import ch.horizon.core.common.model.AppIdentifier;
import ch.horizon.core.data.base.exception.BusinessValidationException;
import ch.horizon.system.model.ChangelogEntry;
import ch.horizon.system.model.ChangelogType;
import ch.horizon.system.model.Release;
import ch.horizon.system.model.ReleaseStatus;
import ch.horizon.system.repository.ChangelogEntryRepository;
import ch.horizon.system.repository.ReleaseAcknowledgementRepository;
import ch.horizon.system.repository.ReleaseRepository;
import ch.horizon.system.service.ChangelogEntryService;
import ch.horizon.system.service.ReleaseAcknowledgementService;
import ch.horizon.system.service.ReleaseService;

import java.time.LocalDateTime;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.data.jpa.test.autoconfigure.DataJpaTest;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Runs without a test transaction: acknowledging commits in its own transaction and must see the
 * committed release.
 */
@DataJpaTest
@Transactional(propagation = Propagation.NOT_SUPPORTED)
class ReleaseNotesTest {

    @Autowired ChangelogEntryService changelog;
    @Autowired ReleaseService releases;
    @Autowired ReleaseAcknowledgementService acknowledgements;
    @Autowired ReleaseAcknowledgementRepository acknowledgementRepository;
    @Autowired ChangelogEntryRepository entryRepository;
    @Autowired ReleaseRepository releaseRepository;

    /**
     * Committed rows would otherwise carry over into the next test. Acknowledgements and entries
     * refer to releases, so they are deleted first.
     */
    @AfterEach
    void clean() {
        acknowledgementRepository.deleteAll();
        entryRepository.deleteAll();
        releaseRepository.deleteAll();
    }

    @Test
    void publishedReleaseForTheAppIsShownUntilTheUserAcknowledgesIt() {
        // Only this release qualifies for user 7 on FINFLOW: 2.1 is a draft and 2.2 is published
        // only for PORTAL.
        Release published = release("2.0", ReleaseStatus.PUBLISHED, 2, AppIdentifier.FINFLOW);
        release("2.1", ReleaseStatus.DRAFT, 1, AppIdentifier.FINFLOW);
        release("2.2", ReleaseStatus.PUBLISHED, 1, AppIdentifier.PORTAL);

        assertThat(changelog.getUnacknowledgedReleases(7L, AppIdentifier.FINFLOW))
                .extracting(Release::getReleaseVersion).containsExactly("2.0");

        // Acknowledged twice, yet the count of 1 below shows that only one acknowledgement is
        // stored.
        changelog.acknowledgeRelease(7L, published);
        changelog.acknowledgeRelease(7L, published);

        assertThat(changelog.getUnacknowledgedReleases(7L, AppIdentifier.FINFLOW)).isEmpty();
        // Acknowledgements are per user, so user 8 still sees 2.0.
        assertThat(changelog.getUnacknowledgedReleases(8L, AppIdentifier.FINFLOW)).hasSize(1);
        assertThat(acknowledgements.countAcknowledgements(published)).isEqualTo(1);
    }

    @Test
    void latestPublishedReleaseIsTheNewestAndVersionsAreUnique() {
        // 3.0 is dated five days ago and 3.1 one day ago, so 3.1 is the newer by both date and
        // version.
        release("3.0", ReleaseStatus.PUBLISHED, 5, AppIdentifier.FINFLOW);
        release("3.1", ReleaseStatus.PUBLISHED, 1, AppIdentifier.FINFLOW);

        assertThat(changelog.getLatestPublishedRelease(AppIdentifier.FINFLOW)).get()
                .extracting(Release::getReleaseVersion).isEqualTo("3.1");
        // Reusing 3.1 fails even as a draft, and the message is the translation key itself.
        assertThatThrownBy(() -> release("3.1", ReleaseStatus.DRAFT, 0, AppIdentifier.FINFLOW))
                .isInstanceOf(BusinessValidationException.class)
                .hasMessage("validation.releaseVersion.exists");
    }

    private Release release(String version, ReleaseStatus status, int daysAgo, AppIdentifier appId) {
        Release release = new Release();
        release.setReleaseVersion(version);
        release.setTitle("Release " + version);
        release.setStatus(status);
        release.setReleaseDate(LocalDateTime.now().minusDays(daysAgo));
        releases.saveEntity(release);
        ChangelogEntry entry = new ChangelogEntry();
        entry.setDescription("Change in " + version);
        // Any type will do, so the first constant is used.
        entry.setType(ChangelogType.values()[0]);
        // This single app is what ties the release to an app for the queries above.
        entry.setAppIdentifiers(Set.of(appId));
        entry.setRelease(release);
        changelog.saveChangelogEntry(entry);
        return release;
    }
}
