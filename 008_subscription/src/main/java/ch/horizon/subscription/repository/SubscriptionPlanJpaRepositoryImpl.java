/*
 * Implements subscription plan lookups by application, name key, default flag and id, using
 * Criteria predicates through the base helpers findOneBy and countBy. Lookups that must also load
 * a collection go through findOneWithGraph. It runs the predicate as a typed query with a JPA load
 * graph, so the named association is fetched together with the plan. Most methods return empty or
 * false on a null key argument before any query runs.
 */
package ch.horizon.subscription.repository;

import ch.horizon.core.common.model.AppIdentifier;
import ch.horizon.core.data.base.repository.BaseRepositoryJpaSpec;
import ch.horizon.subscription.model.SubscriptionPlan;

import jakarta.persistence.EntityGraph;
import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.TypedQuery;
import jakarta.persistence.criteria.Predicate;

import java.util.Optional;

import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;

public class SubscriptionPlanJpaRepositoryImpl extends BaseRepositoryJpaSpec<SubscriptionPlan> implements SubscriptionPlanJpaRepository {

    public SubscriptionPlanJpaRepositoryImpl(final EntityManager em) {
        super(SubscriptionPlan.class, em);
    }

    @Override
    public Optional<SubscriptionPlan> findByAppIdAndNameKey(final AppIdentifier appId, final String nameKey) {
        // A null app or name key returns empty without running a query, so the caller gets no
        // match instead of a predicate that compares against null.
        if (appId == null || nameKey == null) {
            return Optional.empty();
        }
        return findOneBy((root, query, cb) -> cb.and(
                cb.equal(root.get("appId"), appId),
                cb.equal(root.get("nameKey"), nameKey)
        ));
    }

    @Override
    public Optional<SubscriptionPlan> findByAppIdAndIsDefaultPlanTrue(final AppIdentifier appId) {
        if (appId == null) {
            return Optional.empty();
        }
        // Matches the plans of this app whose isDefaultPlan flag is true.
        return findOneBy((root, query, cb) -> cb.and(
                cb.equal(root.get("appId"), appId),
                cb.isTrue(root.get("isDefaultPlan"))
        ));
    }

    @Override
    public boolean existsAnotherDefaultPlan(final AppIdentifier appId, final Long excludeId) {
        // With no app to compare against, the method reports that no other default plan exists.
        if (appId == null) {
            return false;
        }
        // Counts default plans instead of loading them, and excluding excludeId lets a plan ignore
        // itself. For example, if plan 7 is the app's only default, excludeId 7 gives a count of 0
        // and false, while a null excludeId gives 1 and true.
        final long count = countBy((root, query, cb) -> {
            Predicate p = cb.and(
                    cb.equal(root.get("appId"), appId),
                    cb.isTrue(root.get("isDefaultPlan"))
            );
            // With a null excludeId no exclusion is added, so every default plan of the app
            // counts.
            if (excludeId != null) {
                p = cb.and(p, cb.notEqual(root.get("id"), excludeId));
            }
            return p;
        });
        return count > 0;
    }

    @Override
    public Optional<SubscriptionPlan> findOneWithIncludedPlansBy(final Specification<SubscriptionPlan> spec) {
        // Passes the caller's specification straight through without a null check and loads the
        // includedPlans association along with the match.
        return findOneWithGraph(spec, "includedPlans");
    }

    @Override
    public Optional<SubscriptionPlan> findByIdWithPrices(final Long id) {
        // A null id short-circuits to empty, so no query compares id against null.
        if (id == null) {
            return Optional.empty();
        }
        return findOneWithGraph((root, query, cb) -> cb.equal(root.get("id"), id), "prices");
    }

    @Override
    public Optional<SubscriptionPlan> findByAppIdAndIsDefaultPlanTrueWithPrices(final AppIdentifier appId) {
        if (appId == null) {
            return Optional.empty();
        }
        // Uses the same predicate as findByAppIdAndIsDefaultPlanTrue, but the matching plan comes
        // back with its prices collection loaded through the load graph.
        return findOneWithGraph((root, query, cb) -> cb.and(
                cb.equal(root.get("appId"), appId),
                cb.isTrue(root.get("isDefaultPlan"))
        ), "prices");
    }

    private Optional<SubscriptionPlan> findOneWithGraph(final Specification<SubscriptionPlan> spec, final String... attributeNodes) {
        // Builds the typed query from the specification through the base class getQuery with no
        // ordering, so only the predicate shapes the result.
        final TypedQuery<SubscriptionPlan> query = getQuery(spec, Sort.unsorted());
        // A new graph is built on each call from the given attribute names, so any mapped
        // association can be requested; JPA rejects a name that is not an attribute of
        // SubscriptionPlan when it is added.
        final EntityGraph<SubscriptionPlan> entityGraph = em.createEntityGraph(SubscriptionPlan.class);
        for (final String node : attributeNodes) {
            entityGraph.addAttributeNodes(node);
        }
        // The loadgraph hint fetches the listed attributes eagerly, while every other attribute
        // keeps its mapped fetch type.
        query.setHint("jakarta.persistence.loadgraph", entityGraph);
        try {
            // getSingleResult throws NoResultException when no row matches, and that case becomes
            // empty below; more than one match raises NonUniqueResultException, which is not
            // caught here and reaches the caller.
            return Optional.of(query.getSingleResult());
        } catch (final NoResultException e) {
            return Optional.empty();
        }
    }
}
