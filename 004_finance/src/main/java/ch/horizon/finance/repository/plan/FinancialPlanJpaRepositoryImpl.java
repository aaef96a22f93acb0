/*
 * Turns each financial plan matched by a caller's specification into one ConsultingCaseOverview
 * row, sorted by name and id and cut to a bounded page. The latest baseline and latest proposal
 * projection ids come from FinancialPlanProjectionCriteria expressions. The plan is left-joined to
 * the projection chosen from them and then to that projection's scenario, and both joins are held
 * to the plan's tenant.
 */
package ch.horizon.finance.repository.plan;

import ch.horizon.core.data.base.repository.BaseRepositoryJpaSpec;
import ch.horizon.finance.domain.plan.FinancialPlanProjectionCriteria;
import ch.horizon.finance.dto.consulting.ConsultingCaseOverview;
import ch.horizon.finance.model.plan.FinancialPlan;
import ch.horizon.finance.model.plan.FinancialPlan_;
import ch.horizon.finance.model.projection.Projection_;
import ch.horizon.finance.model.simulation.Scenario_;

import jakarta.persistence.EntityManager;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.JoinType;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Repository;

/**
 * The FinancialPlanJpaRepositoryImpl class provides custom implementations for database
 * interactions involving {@link FinancialPlan} entities. This includes methods
 * that retrieve case overviews by leveraging specific criteria and conditions.
 *
 */
@Repository
public class FinancialPlanJpaRepositoryImpl extends BaseRepositoryJpaSpec<FinancialPlan> implements FinancialPlanJpaRepository {

    public FinancialPlanJpaRepositoryImpl(EntityManager em) {
        super(FinancialPlan.class, em);
    }

    @Override
    public List<ConsultingCaseOverview> findCaseOverviews(Specification<FinancialPlan> specification, Pageable pageable) {
        // Unpaged requests, offsets beyond int range and pages over 200 rows are rejected before
        // any query is built, so the later Math.toIntExact cannot throw and no call loads every
        // plan; a size of exactly 200 passes.
        if (pageable.isUnpaged() || pageable.getOffset() > Integer.MAX_VALUE || pageable.getPageSize() > 200) {
            throw new IllegalArgumentException("A bounded consulting page is required.");
        }

        var cb = em.getCriteriaBuilder();
        CriteriaQuery<ConsultingCaseOverview> query = cb.createQuery(ConsultingCaseOverview.class);
        var plan = query.from(FinancialPlan.class);

        // Both ids are also selected into the overview, so callers see each of them even though
        // only one drives the join.
        var baselineProjectionId = FinancialPlanProjectionCriteria.latestId(plan, query, cb, true);
        var proposalProjectionId = FinancialPlanProjectionCriteria.latestId(plan, query, cb, false);

        // the active projection is the latest baseline, falling back to the latest proposal
        var projection = plan.join(FinancialPlan_.projections, JoinType.LEFT);
        // Keeping both conditions in the ON clause stops the LEFT join from dropping plans without
        // a match, which then carry nulls in every projection and scenario column. The coalesce
        // uses the baseline id when it is non-null and the proposal id otherwise.
        projection.on(
                cb.equal(projection.get(Projection_.id), cb.coalesce(baselineProjectionId, proposalProjectionId)),
                cb.equal(projection.get(Projection_.tenantId), plan.get(FinancialPlan_.tenantId))
        );

        var scenario = projection.join(Projection_.scenario, JoinType.LEFT);
        // A scenario that is missing or belongs to another tenant therefore leaves the scenario
        // name null instead of removing the row.
        scenario.on(cb.equal(scenario.get(Scenario_.tenantId), plan.get(FinancialPlan_.tenantId)));

        // The argument order must match a ConsultingCaseOverview constructor. The last value is
        // the first non-null of the projection's modified date, the plan's modified date and the
        // plan's created date.
        query.select(cb.construct(
                ConsultingCaseOverview.class,
                plan.get(FinancialPlan_.id),
                plan.get(FinancialPlan_.name),
                plan.get(FinancialPlan_.description),
                projection.get(Projection_.id),
                projection.get(Projection_.name),
                projection.get(Projection_.type),
                projection.get(Projection_.simulationStart),
                projection.get(Projection_.targetYear),
                scenario.get(Scenario_.name),
                projection.get(Projection_.baseCurrency),
                projection.get(Projection_.lifeExpectancy),
                baselineProjectionId,
                proposalProjectionId,
                projection.get(Projection_.probabilityOfSuccess),
                projection.get(Projection_.lastSimulationAt),
                projection.get(Projection_.simulationStaleSince),
                projection.get(Projection_.simulationStaleArea),
                cb.coalesce(
                        projection.get(Projection_.modifiedDate),
                        cb.coalesce(plan.get(FinancialPlan_.modifiedDate), plan.get(FinancialPlan_.createdDate))
                )
        ));
        query.where(specification.toPredicate(plan, query, cb));

        // Only a "name" order in the pageable is honoured, and it compares lowercased names. Any
        // other sort falls back to name ascending, so a descending sort on "id" still lists
        // "alpha" before "Beta".
        var nameSort = pageable.getSort().getOrderFor("name") != null
                && pageable.getSort().getOrderFor("name").isDescending()
                ? cb.desc(cb.lower(plan.get(FinancialPlan_.name)))
                : cb.asc(cb.lower(plan.get(FinancialPlan_.name)));
        // The plan id gives plans with equal lowercased names a fixed order, so offset paging
        // neither repeats nor skips them between pages.
        query.orderBy(nameSort, cb.asc(plan.get(FinancialPlan_.id)));

        return em.createQuery(query)
                .setFirstResult(Math.toIntExact(pageable.getOffset()))
                .setMaxResults(pageable.getPageSize())
                .getResultList();
    }
}
