/*
 * Stores and queries a projection's target allocations through the tenant-aware audited base
 * service. The service supplies only its repository and specifications, plus a lookup by
 * projection. It adds no preparation or demo-access checks of its own.
 */
package ch.horizon.finance.service.projection;

import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.core.data.base.service.BaseEntityAuditSecurityService;
import ch.horizon.core.data.base.specification.BaseSpecifications;
import ch.horizon.core.data.base.util.TenantProvider;
import ch.horizon.finance.domain.projection.ProjectionTargetAllocationSearch;
import ch.horizon.finance.model.projection.ProjectionTargetAllocation;
import ch.horizon.finance.repository.projection.ProjectionTargetAllocationRepository;
import ch.horizon.finance.specification.projection.ProjectionTargetAllocationSpecifications;
import ch.horizon.user.model.User;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ProjectionTargetAllocationService
        extends BaseEntityAuditSecurityService<User, ProjectionTargetAllocation, ProjectionTargetAllocationSearch> {

    private final ProjectionTargetAllocationRepository repository;

    private final ProjectionTargetAllocationSpecifications specifications;

    public ProjectionTargetAllocationService(
            ProjectionTargetAllocationRepository repository,
            ProjectionTargetAllocationSpecifications specifications,
            TenantProvider tenantProvider) {
        super(tenantProvider);
        this.repository = repository;
        this.specifications = specifications;
    }

    @Override
    protected BaseRepository<ProjectionTargetAllocation> getBaseRepository() {
        return repository;
    }

    @Override
    protected BaseSpecifications<ProjectionTargetAllocation, ProjectionTargetAllocationSearch> getBaseSpecifications() {
        return specifications;
    }

    /**
     * Builds a search with only the projection id set and returns every matching allocation, with
     * no paging. Which rows count as matching, including when the id is null, depends on
     * ProjectionTargetAllocationSpecifications.
     */
    public List<ProjectionTargetAllocation> findAllByProjection(Long projectionId) {
        ProjectionTargetAllocationSearch search = new ProjectionTargetAllocationSearch();
        search.setProjectionId(projectionId);
        return findAllEntities(search);
    }
}
