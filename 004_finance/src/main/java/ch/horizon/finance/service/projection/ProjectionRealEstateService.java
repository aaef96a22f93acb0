/*
 * Stores and queries the links between a projection and a real-estate entry, each with a
 * reinvestment portfolio, on top of the tenant-aware audited base service. Before any save, the
 * projection, real-estate and portfolio objects held by the entity are replaced by instances
 * resolved through TenantReferenceResolver and their services. The projection and portfolio pair
 * is then checked against the current tenant by ProjectionPortfolioReferenceValidator. The
 * single-entity path resolves one entity at a time. The batch path does three bulk lookups,
 * validates every entity, then rewrites them all, and it checks demo write access first.
 */
package ch.horizon.finance.service.projection;

import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.core.data.base.service.BaseEntityAuditSecurityService;
import ch.horizon.core.data.base.specification.BaseSpecifications;
import ch.horizon.core.data.base.util.TenantProvider;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.domain.projection.ProjectionRealEstateSearch;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.model.projection.ProjectionPortfolio;
import ch.horizon.finance.model.projection.ProjectionRealEstate;
import ch.horizon.finance.model.property.RealEstate;
import ch.horizon.finance.repository.projection.ProjectionRealEstateRepository;
import ch.horizon.finance.service.TenantReferenceResolver;
import ch.horizon.finance.service.property.RealEstateService;
import ch.horizon.finance.specification.projection.ProjectionRealEstateSpecifications;
import ch.horizon.user.model.User;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ProjectionRealEstateService
        extends BaseEntityAuditSecurityService<User, ProjectionRealEstate, ProjectionRealEstateSearch> {

    private final ProjectionService projectionService;

    private final RealEstateService realEstateService;

    private final ProjectionPortfolioService portfolioService;

    private final ProjectionRealEstateRepository repository;

    private final ProjectionRealEstateSpecifications specifications;

    public ProjectionRealEstateService(
            ProjectionRealEstateRepository repository,
            ProjectionRealEstateSpecifications specifications,
            TenantProvider tenantProvider,
            ProjectionService projectionService,
            RealEstateService realEstateService,
            ProjectionPortfolioService portfolioService) {
        super(tenantProvider);
        this.projectionService = projectionService;
        this.realEstateService = realEstateService;
        this.portfolioService = portfolioService;
        this.repository = repository;
        this.specifications = specifications;
    }

    @Override
    protected void prepareEntityForSave(ProjectionRealEstate entity) {
        // The projection is resolved through ProjectionService.findReference, which yields an
        // empty Optional for a null or non-positive id without querying. The other two references
        // are resolved by passing their services directly.
        Projection projection = TenantReferenceResolver.resolve(entity.getProjection(), projectionService::findReference);
        RealEstate realEstate = TenantReferenceResolver.resolve(entity.getRealEstate(), realEstateService);
        ProjectionPortfolio reinvestment = TenantReferenceResolver
                .resolve(entity.getReinvestmentPortfolio(), portfolioService);
        // Validation runs before any setter, so a rejected pair leaves the entity's references
        // untouched. A missing current tenant throws here too, also before the entity changes.
        ProjectionPortfolioReferenceValidator.validate(projection, reinvestment, getCurrentTenantId().orElseThrow());
        entity.setProjection(projection);
        entity.setRealEstate(realEstate);
        entity.setReinvestmentPortfolio(reinvestment);
    }

    @Override
    @Transactional
    public void saveEntities(Collection<ProjectionRealEstate> entities) {
        // The demo write check comes before the base batch save, so a refused write never reaches
        // the preparation or repository steps.
        DemoAccess.checkWriteAllowed();
        super.saveEntities(entities);
    }

    @Override
    protected void prepareEntitiesForSave(List<ProjectionRealEstate> entities) {
        // Each reference type is resolved once for the whole batch into a map keyed by Long. Each
        // entity then picks its instance out of that map with TenantReferenceResolver.resolved.
        Map<Long, Projection> projections = TenantReferenceResolver.resolveAll(
                entities.stream().map(ProjectionRealEstate::getProjection).toList(), projectionService);
        Map<Long, RealEstate> realEstates = TenantReferenceResolver.resolveAll(
                entities.stream().map(ProjectionRealEstate::getRealEstate).toList(), realEstateService);
        Map<Long, ProjectionPortfolio> portfolios = TenantReferenceResolver.resolveAll(
                entities.stream().map(ProjectionRealEstate::getReinvestmentPortfolio).toList(), portfolioService);
        // The tenant id is read once and shared by every validation in the loop below.
        Long tenantId = getCurrentTenantId().orElseThrow();
        // All entities are validated before any is rewritten. If the third of five entities fails,
        // none of the five has had its references replaced.
        for (ProjectionRealEstate entity : entities) {
            ProjectionPortfolioReferenceValidator.validate(
                    TenantReferenceResolver.resolved(entity.getProjection(), projections),
                    TenantReferenceResolver.resolved(entity.getReinvestmentPortfolio(), portfolios),
                    tenantId);
        }
        // The replacement loop only runs once the whole batch has passed validation.
        for (ProjectionRealEstate entity : entities) {
            entity.setProjection(TenantReferenceResolver.resolved(entity.getProjection(), projections));
            entity.setRealEstate(TenantReferenceResolver.resolved(entity.getRealEstate(), realEstates));
            entity.setReinvestmentPortfolio(
                    TenantReferenceResolver.resolved(entity.getReinvestmentPortfolio(), portfolios));
        }
    }

    @Override
    protected BaseRepository<ProjectionRealEstate> getBaseRepository() {
        return repository;
    }

    @Override
    protected BaseSpecifications<ProjectionRealEstate, ProjectionRealEstateSearch> getBaseSpecifications() {
        return specifications;
    }

    /**
     * Only the projection id is set on the search. Which rows match therefore depends on how
     * ProjectionRealEstateSpecifications treats that field.
     */
    public List<ProjectionRealEstate> findAllByProjection(Long projectionId) {
        ProjectionRealEstateSearch search = new ProjectionRealEstateSearch();
        search.setProjectionId(projectionId);
        return findAllEntities(search);
    }
}
