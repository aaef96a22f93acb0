/*
 * Static helper for JPA Criteria queries that ties a Projection subquery to an outer FinancialPlan
 * root; the private constructor blocks instances.
 */
package ch.horizon.finance.domain.plan;

import ch.horizon.finance.model.plan.FinancialPlan;
import ch.horizon.finance.model.plan.FinancialPlan_;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.model.projection.Projection_;

import jakarta.persistence.criteria.CommonAbstractCriteria;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.Root;
import jakarta.persistence.criteria.Subquery;

/// Shared criteria helpers for financial-plan projection relationships.
public final class FinancialPlanProjectionCriteria {

    private FinancialPlanProjectionCriteria() {
    }

    /// Subquery selecting the highest projection id of the plan (same tenant) with the given baseline flag.
    public static Subquery<Long> latestId(
            Root<FinancialPlan> plan,
            CommonAbstractCriteria query,
            CriteriaBuilder cb,
            boolean baseline
    ) {
        // The subquery is made on the caller's query so that it can refer to the outer plan root,
        // and it is only usable inside that query.
        Subquery<Long> latest = query.subquery(Long.class);
        Root<Projection> projection = latest.from(Projection.class);
        // max over no matching rows gives SQL NULL. A plan with no projection of the given
        // baseline flag therefore yields a null id, and an equality test against it matches
        // nothing.
        latest.select(cb.max(projection.get(Projection_.id)));
        // The three predicates are joined with AND: the projection must belong to the plan, have
        // the same tenant id and match the baseline flag.
        latest.where(
                cb.equal(projection.get(Projection_.financialPlan).get(FinancialPlan_.id), plan.get(FinancialPlan_.id)),
                cb.equal(projection.get(Projection_.tenantId), plan.get(FinancialPlan_.tenantId)),
                cb.equal(projection.get(Projection_.isBaseline), baseline));
        return latest;
    }
}
