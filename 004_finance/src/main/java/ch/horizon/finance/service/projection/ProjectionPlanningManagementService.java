/*
 * Handles two writes on a projection that must not overlap with other writes to the financial plan
 * it belongs to: making the projection the plan's baseline, and deleting it. Each write checks
 * demo write access and loads the projection. It then takes a pessimistic write lock on the owning
 * plan and refreshes the projection. Only after that does it compare the projection's version with
 * the caller's expected version, so a concurrent change is reported as an optimistic locking
 * failure. Baseline changes walk the plan's projections in pages. Deletion is passed to the
 * finance deletion service.
 */
package ch.horizon.finance.service.projection;

import ch.horizon.core.data.base.exception.BusinessValidationException;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.domain.deletion.FinanceDeletionSearch;
import ch.horizon.finance.domain.projection.ProjectionSearch;
import ch.horizon.finance.model.plan.FinancialPlan;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.service.deletion.FinanceDeletionService;
import ch.horizon.finance.service.plan.FinancialPlanService;

import jakarta.persistence.EntityManager;
import jakarta.persistence.LockModeType;

import java.util.List;
import java.util.Objects;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.orm.ObjectOptimisticLockingFailureException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ProjectionPlanningManagementService {
    private final ProjectionService projections;
    private final FinancialPlanService plans;
    private final FinanceDeletionService deletion;
    private final EntityManager entityManager;

    public ProjectionPlanningManagementService(
            ProjectionService projections,
            FinancialPlanService plans, FinanceDeletionService deletion, EntityManager entityManager
    ) {
        this.projections = projections;
        this.plans = plans;
        this.deletion = deletion;
        this.entityManager = entityManager;
    }

    /**
     * Sets the baseline flag on the given projection and clears it on every other projection of
     * the same plan. Only projections whose flag actually changes are saved. A projection without
     * a plan fails with the invalid-reference error before any lock is taken.
     */
    @Transactional
    public void makeBaseline(Long projectionId, int expectedVersion) {
        DemoAccess.checkWriteAllowed();
        Projection current = require(projectionId);
        if (current.getFinancialPlan() == null) throw invalid();
        FinancialPlan plan = lockPlan(current.getFinancialPlan().getId());
        // The refresh comes after the plan lock so that the version check sees the database state
        // once any other holder of that lock has finished, not the state loaded before waiting.
        entityManager.refresh(current); version(current, expectedVersion);
        int offset = 0;
        while (true) {
            ProjectionSearch search = new ProjectionSearch(); search.setFinancialPlanId(plan.getId());
            // The page index is offset / 200, so offset 400 reads page 2. The search filters only
            // by plan id, so flipping baseline flags does not move rows between the id-sorted
            // pages.
            List<Projection> page = projections.findAllEntities(search, PageRequest.of(offset / 200, 200, Sort.by("id"))).toList();
            for (Projection candidate : page) {
                boolean baseline = Objects.equals(candidate.getId(), current.getId());
                if (candidate.isBaseline() != baseline) { candidate.setBaseline(baseline); projections.saveEntity(candidate); }
            }
            // A page shorter than 200 is the last one. When the total is an exact multiple of 200,
            // one extra empty page is read before the loop stops.
            if (page.size() < 200) break;
            offset += 200;
        }
    }

    /**
     * Locks the plan only when the projection has one, so a projection without a plan is still
     * deleted, with the serializable isolation as its only guard.
     */
    @Transactional(isolation = Isolation.SERIALIZABLE)
    public void delete(Long projectionId, int expectedVersion) {
        DemoAccess.checkWriteAllowed();
        Projection current = require(projectionId);
        if (current.getFinancialPlan() != null) lockPlan(current.getFinancialPlan().getId());
        entityManager.refresh(current); version(current, expectedVersion);
        // The selection is scoped to the projection's tenant and contains only this projection. A
        // false result means the deletion service refused it, which becomes the delete-blocked
        // validation error.
        var selection = new FinanceDeletionSearch(current.getTenantId()); selection.include(Projection.class, List.of(current));
        if (!deletion.delete(selection)) throw new BusinessValidationException("#projection.validation.delete-blocked");
    }

    /**
     * The PESSIMISTIC_WRITE lock lasts until the surrounding transaction ends, so callers must run
     * inside one, as both transactional methods do. A missing plan gives the invalid-reference
     * error.
     */
    private FinancialPlan lockPlan(Long id) {
        FinancialPlan plan = plans.getEntity(id).orElseThrow(ProjectionPlanningManagementService::invalid);
        entityManager.lock(plan, LockModeType.PESSIMISTIC_WRITE); return plan;
    }

    private Projection require(Long id) { return projections.getEntity(id).orElseThrow(ProjectionPlanningManagementService::invalid); }
    /**
     * A version mismatch is raised as Spring's optimistic locking failure, with no persistent
     * class, so callers can handle it like any other concurrent-edit conflict.
     */
    private static void version(Projection p, int expected) { if (p.getVersion() != expected) throw new ObjectOptimisticLockingFailureException("Planning changed concurrently.", null); }
    private static BusinessValidationException invalid() { return new BusinessValidationException("#projection.validation.invalid-portfolio-reference"); }
}
