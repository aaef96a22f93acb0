/*
 * Manages releases through the shared base service. It adds a save that reports database integrity
 * violations as a business validation error and a lookup of published releases.
 */
package ch.horizon.system.service;

import ch.horizon.core.data.base.exception.BusinessValidationException;
import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.core.data.base.service.BaseEntityService;
import ch.horizon.core.data.base.specification.BaseSpecifications;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.system.domain.ReleaseSearch;
import ch.horizon.system.model.Release;
import ch.horizon.system.model.ReleaseStatus;
import ch.horizon.system.repository.ReleaseRepository;
import ch.horizon.system.specification.ReleaseSpecifications;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
@RequiredArgsConstructor
public class ReleaseService extends BaseEntityService<Release, ReleaseSearch> {

    private final ReleaseRepository releaseRepository;
    private final ReleaseSpecifications releaseSpecifications;

    @Override
    protected BaseRepository<Release> getBaseRepository() {
        return releaseRepository;
    }

    @Override
    protected BaseSpecifications<Release, ReleaseSearch> getBaseSpecifications() {
        return releaseSpecifications;
    }

    /**
     * Flushing inside the try forces the insert or update to reach the database now. A constraint
     * violation is then raised here and converted, instead of surfacing later at commit outside
     * this handler. Every DataIntegrityViolationException is reported under the release-version
     * message key, with the original exception passed as its argument.
     */
    @Override
    public void saveEntity(Release entity) {
        DemoAccess.checkWriteAllowed();
        try {
            super.saveEntity(entity);
            getBaseRepository().flush();
        } catch (DataIntegrityViolationException e) {
            throw new BusinessValidationException("validation.releaseVersion.exists", new Object[]{e});
        }
    }

    /**
     * Returns every release whose status is PUBLISHED, with no app or user filter.
     */
    public List<Release> findPublished() {
        return releaseRepository.findAllBy(releaseSpecifications.byStatus(ReleaseStatus.PUBLISHED));
    }
}
