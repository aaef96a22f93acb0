/*
 * Persistence service for projection portfolio members. It supplies the base service with its
 * repository and specifications and passes the tenant provider through. Creating a member links it
 * to a projection and a portfolio, defaults its reference snapshot to the portfolio's latest, and
 * derives its start value. Saving checks demo write access, validates any liquidation target
 * against the current tenant, and recomputes the start value before the base save.
 */
package ch.horizon.finance.service.projection;

import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.core.data.base.service.BaseEntityAuditSecurityService;
import ch.horizon.core.data.base.specification.BaseSpecifications;
import ch.horizon.core.data.base.util.TenantProvider;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.domain.projection.ProjectionPortfolioSearch;
import ch.horizon.finance.model.portfolio.Portfolio;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.model.projection.ProjectionPortfolio;
import ch.horizon.finance.repository.projection.ProjectionPortfolioRepository;
import ch.horizon.finance.service.portfolio.PortfolioSnapshotService;
import ch.horizon.finance.specification.projection.ProjectionPortfolioSpecifications;
import ch.horizon.user.model.User;

import java.math.BigDecimal;

import org.springframework.stereotype.Service;

/**
 * Service class for ProjectionPortfolio entity.
 */
@Service
public class ProjectionPortfolioService
        extends BaseEntityAuditSecurityService<User, ProjectionPortfolio, ProjectionPortfolioSearch> {

    private final ProjectionPortfolioRepository projectionPortfolioRepository;
    private final ProjectionPortfolioSpecifications projectionPortfolioSpecifications;
    /**
     * Used only to look up a portfolio's latest snapshot when a member is created.
     */
    private final PortfolioSnapshotService snapshotService;

    public ProjectionPortfolioService(
            ProjectionPortfolioRepository projectionPortfolioRepository,
            ProjectionPortfolioSpecifications projectionPortfolioSpecifications,
            PortfolioSnapshotService snapshotService,
            TenantProvider tenantProvider) {
        super(tenantProvider);
        this.projectionPortfolioRepository = projectionPortfolioRepository;
        this.projectionPortfolioSpecifications = projectionPortfolioSpecifications;
        this.snapshotService = snapshotService;
    }

    @Override
    protected BaseRepository<ProjectionPortfolio> getBaseRepository() {
        return projectionPortfolioRepository;
    }

    @Override
    protected BaseSpecifications<ProjectionPortfolio, ProjectionPortfolioSearch>
            getBaseSpecifications() {
        return projectionPortfolioSpecifications;
    }

    /**
     * Creates a new ProjectionPortfolio.
     *
     * @param projection the projection
     * @param portfolio the portfolio
     * @return the new instance
     */
    public ProjectionPortfolio createPortfolio(Projection projection, Portfolio portfolio) {
        ProjectionPortfolio projectionPortfolio = new ProjectionPortfolio();
        projectionPortfolio.setProjection(projection);
        projectionPortfolio.setPortfolio(portfolio);
        // By default, use the latest snapshot as the reference
        var latestSnapshot = snapshotService.getLatestSnapshot(portfolio.getId());
        if (latestSnapshot != null) {
            projectionPortfolio.setReferenceSnapshot(latestSnapshot);
        }
        // calculate the calculatedStartValue
        recalculateCalculatedValue(projectionPortfolio);
        return projectionPortfolio;
    }

    /**
     * Recalculates the calculatedStartValue based on the reference snapshot and manual
     * overrides.
     *
     * @param projectionPortfolio the projection portfolio to recalculate
     */
    public void recalculateCalculatedValue(ProjectionPortfolio projectionPortfolio) {
        if (projectionPortfolio.getManualOverrideValue() != null) {
            projectionPortfolio.setCalculatedStartValue(projectionPortfolio.getManualOverrideValue());
        } else if (projectionPortfolio.getReferenceSnapshot() != null) {
            projectionPortfolio.setCalculatedStartValue(
                    projectionPortfolio.getReferenceSnapshot().getAmount());
        } else {
            projectionPortfolio.setCalculatedStartValue(BigDecimal.ZERO);
        }
    }

    /**
     * A tenant context is required only when a liquidation target is set; without one an
     * IllegalStateException is thrown before anything is written.
     */
    @Override
    public void saveEntity(ProjectionPortfolio entity) {
        DemoAccess.checkWriteAllowed();
        if (entity != null && entity.getLiquidationTargetMember() != null) {
            Long currentTenantId = getCurrentTenantId()
                    .orElseThrow(() -> new IllegalStateException(
                            "Cannot save tenant-aware entity: No tenant context available."));
            ProjectionPortfolioReferenceValidator.validateLiquidationTarget(entity, currentTenantId);
        }
        // Recomputing on every save keeps the start value consistent with the override and
        // snapshot even if a caller set it directly. A null entity skips both steps and goes
        // straight to the base save.
        if (entity != null) {
            recalculateCalculatedValue(entity);
        }
        super.saveEntity(entity);
    }
}
