/*
 * Serves changelog entries and answers the release questions asked about them: which published
 * releases a user has not yet acknowledged for an app, which published release is newest for an
 * app, and recording an acknowledgement. Entry queries go through the inherited search helpers
 * with ChangelogEntrySpecifications, while release queries apply ReleaseSpecifications directly to
 * ReleaseRepository. Each write method calls DemoAccess.checkWriteAllowed before anything else.
 * acknowledgeRelease runs in its own transaction, so its insert commits or rolls back apart from
 * any caller's transaction.
 */
package ch.horizon.system.service;

import ch.horizon.core.common.model.AppIdentifier;
import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.core.data.base.service.BaseEntityService;
import ch.horizon.core.data.base.specification.BaseSpecifications;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.system.domain.ChangelogEntrySearch;
import ch.horizon.system.domain.ReleaseAcknowledgementSearch;
import ch.horizon.system.domain.ReleaseSearch;
import ch.horizon.system.model.ChangelogEntry;
import ch.horizon.system.model.Release;
import ch.horizon.system.model.ReleaseAcknowledgement;
import ch.horizon.system.repository.ChangelogEntryRepository;
import ch.horizon.system.repository.ReleaseAcknowledgementRepository;
import ch.horizon.system.repository.ReleaseRepository;
import ch.horizon.system.specification.ChangelogEntrySpecifications;
import ch.horizon.system.specification.ReleaseAcknowledgementSpecifications;
import ch.horizon.system.specification.ReleaseSpecifications;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
@RequiredArgsConstructor
public class ChangelogEntryService extends BaseEntityService<ChangelogEntry, ChangelogEntrySearch> {

    private final ChangelogEntryRepository changelogEntryRepository;
    private final ReleaseAcknowledgementRepository releaseAcknowledgementRepository;
    private final ReleaseRepository releaseRepository;
    private final ReleaseSpecifications releaseSpecifications;
    private final ChangelogEntrySpecifications changelogEntrySpecifications;
    private final ReleaseAcknowledgementSpecifications releaseAcknowledgementSpecifications;

    /**
     * These two hooks bind the inherited BaseEntityService to the changelog entry repository and
     * specifications.
     */
    @Override
    protected BaseRepository<ChangelogEntry> getBaseRepository() {
        return changelogEntryRepository;
    }

    @Override
    protected BaseSpecifications<ChangelogEntry, ChangelogEntrySearch> getBaseSpecifications() {
        return changelogEntrySpecifications;
    }

    /**
     * The whole rule lives in isRelevantForAppAndUnacknowledged. A release qualifies when it is
     * published, has a changelog entry tagged with appIdentifier and has no acknowledgement by
     * userId.
     */
    @Transactional(readOnly = true)
    public List<Release> getUnacknowledgedReleases(Long userId, AppIdentifier appIdentifier) {
        return releaseRepository.findAll(
            releaseSpecifications.isRelevantForAppAndUnacknowledged(appIdentifier, userId));
    }

    @Transactional(readOnly = true)
    public Optional<Release> getLatestPublishedRelease(AppIdentifier appIdentifier) {
        // A null app returns empty without touching the database.
        if (appIdentifier == null) {
            return Optional.empty();
        }

        // This is a one-row page sorted newest date first, and id descending breaks ties. Of two
        // releases with the same date and ids 7 and 9, id 9 is returned.
        PageRequest latestRelease = PageRequest.of(0, 1,
            Sort.by(
                Sort.Order.desc("releaseDate"),
                Sort.Order.desc("id")));

        return releaseRepository.findAllBy(
                releaseSpecifications.isPublishedAndRelevantForApp(appIdentifier), latestRelease)
            .getContent().stream()
            .findFirst();
    }

    /**
     * REQUIRES_NEW suspends any caller transaction and commits this acknowledgement on its own,
     * read under READ_COMMITTED.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW, isolation = Isolation.READ_COMMITTED)
    public void acknowledgeRelease(Long userId, Release release) {
        DemoAccess.checkWriteAllowed();
        // A missing release, release id or user leaves nothing to record, so the method returns
        // silently. The demo check above still runs first.
        if (release == null || release.getId() == null || userId == null) {
            return;
        }

        // The release is read again by id through findOneForUpdate, and the entity read here, not
        // the argument, is attached to the acknowledgement. If no release with that id exists,
        // nothing is saved.
        ReleaseSearch releaseSearch = new ReleaseSearch();
        releaseSearch.setId(release.getId());
        Optional<Release> lockedRelease =
            releaseRepository.findOneForUpdate(releaseSpecifications.findByCriteria(releaseSearch));
        if (lockedRelease.isEmpty()) {
            return;
        }

        ReleaseAcknowledgementSearch acknowledgementSearch = new ReleaseAcknowledgementSearch();
        acknowledgementSearch.setReleaseId(release.getId());
        acknowledgementSearch.setUserId(userId);

        // An existing acknowledgement for the same release and user turns a repeated call into a
        // no-op, so no second row is added once the first is visible.
        if (releaseAcknowledgementRepository.findOne(
            releaseAcknowledgementSpecifications.findByCriteria(acknowledgementSearch)).isPresent()) {
            return;
        }

        ReleaseAcknowledgement ack = new ReleaseAcknowledgement();
        ack.setUserId(userId);
        ack.setRelease(lockedRelease.get());
        // The timestamp comes from the server's local clock at the moment of saving.
        ack.setAcknowledgedAt(LocalDateTime.now());

        releaseAcknowledgementRepository.save(ack);
    }

    public ChangelogEntry saveChangelogEntry(ChangelogEntry entry) {
        DemoAccess.checkWriteAllowed();
        return changelogEntryRepository.save(entry);
    }

    public void deleteChangelogEntry(ChangelogEntry entry) {
        DemoAccess.checkWriteAllowed();
        changelogEntryRepository.delete(entry);
    }

    /**
     * A null release or id yields an empty list. Otherwise the search also asks the specification
     * to fetch each entry's app identifiers in the same query.
     */
    @Transactional(readOnly = true)
    public List<ChangelogEntry> getChangelogEntries(Release release) {
        if (release == null || release.getId() == null) {
            return List.of();
        }

        ChangelogEntrySearch search = new ChangelogEntrySearch();
        search.setReleaseId(release.getId());
        search.setFetchAppIdentifiers(true);
        return findAllEntities(search);
    }

    /**
     * This counts without the fetch flag, and a null release or id gives 0.
     */
    @Transactional(readOnly = true)
    public long countChangelogEntries(Release release) {
        if (release == null || release.getId() == null) {
            return 0L;
        }

        ChangelogEntrySearch search = new ChangelogEntrySearch();
        search.setReleaseId(release.getId());
        return countEntity(search);
    }
}
