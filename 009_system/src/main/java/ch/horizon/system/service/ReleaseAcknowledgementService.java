/*
 * Exposes acknowledgement records through the shared base service and adds a count of how many
 * acknowledgements a release has. The count builds a ReleaseAcknowledgementSearch holding only the
 * release id. ReleaseAcknowledgementSpecifications turns that id into a release-id predicate with
 * no user filter, so acknowledgements from every user are counted.
 */
package ch.horizon.system.service;

import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.core.data.base.service.BaseEntityService;
import ch.horizon.core.data.base.specification.BaseSpecifications;
import ch.horizon.system.domain.ReleaseAcknowledgementSearch;
import ch.horizon.system.model.Release;
import ch.horizon.system.model.ReleaseAcknowledgement;
import ch.horizon.system.repository.ReleaseAcknowledgementRepository;
import ch.horizon.system.specification.ReleaseAcknowledgementSpecifications;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
@RequiredArgsConstructor
public class ReleaseAcknowledgementService extends BaseEntityService<ReleaseAcknowledgement, ReleaseAcknowledgementSearch> {

    private final ReleaseAcknowledgementRepository releaseAcknowledgementRepository;
    private final ReleaseAcknowledgementSpecifications releaseAcknowledgementSpecifications;

    @Override
    protected BaseRepository<ReleaseAcknowledgement> getBaseRepository() {
        return releaseAcknowledgementRepository;
    }

    @Override
    protected BaseSpecifications<ReleaseAcknowledgement, ReleaseAcknowledgementSearch> getBaseSpecifications() {
        return releaseAcknowledgementSpecifications;
    }

    public long countAcknowledgements(Release release) {
        // This guard matters because a null release id would leave the release predicate out of
        // the specification entirely. The count would then cover every acknowledgement instead of
        // returning 0.
        if (release == null || release.getId() == null) {
            return 0L;
        }

        ReleaseAcknowledgementSearch search = new ReleaseAcknowledgementSearch();
        search.setReleaseId(release.getId());
        return countEntity(search);
    }
}
