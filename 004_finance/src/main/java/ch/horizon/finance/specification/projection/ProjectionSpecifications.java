/*
 * Builds the JPA criteria filter for projections from a search object and, on request, adds fetch
 * joins that load related data in the same query. Plain filters such as name text, excluded name
 * prefix, ids, scenario, financial plan, target year and base currency are each ANDed with the
 * inherited base predicate. Reference filters on portfolios, personas, scenarios and financial
 * plans are instead ORed among themselves and then ANDed as one condition. Fetch joins are
 * attached only when the query selects Projection entities, and every fetch block, like any
 * reference filter, also sets DISTINCT.
 */
package ch.horizon.finance.specification.projection;

import ch.horizon.core.data.base.specification.BaseSecuritySpecifications;
import ch.horizon.finance.domain.projection.ProjectionSearch;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.persona.Persona_;
import ch.horizon.finance.model.plan.FinancialPlan_;
import ch.horizon.finance.model.portfolio.Portfolio;
import ch.horizon.finance.model.portfolio.Portfolio_;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.model.projection.ProjectionPortfolio;
import ch.horizon.finance.model.projection.ProjectionPortfolio_;
import ch.horizon.finance.model.projection.ProjectionRealEstate;
import ch.horizon.finance.model.projection.ProjectionRealEstate_;
import ch.horizon.finance.model.projection.Projection_;
import ch.horizon.finance.model.simulation.Scenario;
import ch.horizon.finance.model.simulation.Scenario_;

import jakarta.persistence.criteria.Fetch;
import jakarta.persistence.criteria.Join;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Component;

@Component
public class ProjectionSpecifications extends BaseSecuritySpecifications<Projection, ProjectionSearch> {

    @Override
    public Specification<Projection> findByCriteria(ProjectionSearch search) {
        // The intersection cast makes the lambda Serializable, and all joins, fetches and
        // predicates are built afresh on each evaluation.
        return (Specification<Projection> & java.io.Serializable) (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            predicates.add(super.findByCriteria(search).toPredicate(root, query, cb));

            search.getFilter()
                    .ifPresent(filterValue -> {
                        // An empty filter string is ignored. Otherwise the pattern from the
                        // inherited getFilterPatternLike is lowercased and matched against the
                        // lowercased name or description, so the match is case-insensitive.
                        if (!filterValue.isEmpty()) {
                            final String filterPattern = getFilterPatternLike(filterValue).toLowerCase();
                            predicates.add(cb.or(
                                    cb.like(cb.lower(root.get(Projection_.name)), filterPattern),
                                    cb.like(cb.lower(root.get(Projection_.description)), filterPattern)
                            ));
                        }
                    });
            // Blank prefixes are skipped. Unlike the text filter, this comparison is
            // case-sensitive: a prefix "Tmp" becomes NOT LIKE 'Tmp%' and excludes names such as
            // "Tmp-1". LIKE wildcard characters inside the prefix keep their wildcard meaning.
            search.getExcludedNamePrefix()
                    .filter(prefix -> !prefix.isBlank())
                    .ifPresent(prefix -> predicates.add(cb.notLike(root.get(Projection_.name), prefix + "%")));

            // Collect reference filters with OR semantics: a projection matches if any of the
            // supplied references applies to it.
            Collection<Long> referencedPortfolioIds = search.getReferencedPortfolioIds().orElse(List.of());
            Collection<Long> referencedPersonaIds = search.getReferencedPersonaIds().orElse(List.of());
            Collection<Long> referencedScenarioIds = search.getReferencedScenarioIds().orElse(List.of());
            Collection<Long> referencedFinancialPlanIds = search.getReferencedFinancialPlanIds().orElse(List.of());

            // Portfolio and persona references on members share a single LEFT join on the members.
            List<Predicate> referencePredicates = new ArrayList<>();
            // Example: portfolio ids {5} with scenario ids {9} match a projection that has a
            // member on portfolio 5 or whose scenario is 9. Absent Optionals become empty lists
            // and add nothing.
            if (!referencedPortfolioIds.isEmpty() || !referencedPersonaIds.isEmpty()) {
                Join<Projection, ProjectionPortfolio> memberJoin = root.join(Projection_.members, JoinType.LEFT);
                if (!referencedPortfolioIds.isEmpty()) {
                    referencePredicates.add(memberJoin.get(ProjectionPortfolio_.portfolio)
                            .get(Portfolio_.id).in(referencedPortfolioIds));
                }
                if (!referencedPersonaIds.isEmpty()) {
                    referencePredicates.add(memberJoin.get(ProjectionPortfolio_.persona)
                            .get(Persona_.id).in(referencedPersonaIds));
                }
            }
            // A persona id therefore matches in two ways, as the persona of a member or among the
            // involved personas, through two independent LEFT joins.
            if (!referencedPersonaIds.isEmpty()) {
                // Personas can also be referenced directly through the involved personas.
                Join<Projection, Persona> personaJoin = root.join(Projection_.involvedPersonas, JoinType.LEFT);
                referencePredicates.add(personaJoin.get(Persona_.id).in(referencedPersonaIds));
            }
            // Scenario and financial plan references are tested on the projection's own paths,
            // with no explicit join.
            if (!referencedScenarioIds.isEmpty()) {
                referencePredicates.add(root.get(Projection_.scenario).get(Scenario_.id).in(referencedScenarioIds));
            }
            if (!referencedFinancialPlanIds.isEmpty()) {
                referencePredicates.add(root.get(Projection_.financialPlan).get(FinancialPlan_.id).in(referencedFinancialPlanIds));
            }
            // The LEFT joins above can produce duplicate Projection rows, so DISTINCT is added
            // whenever reference filters are in play.
            if (!referencePredicates.isEmpty()) {
                // The ORed references form a single predicate, so together they are ANDed with the
                // other filters as one condition.
                predicates.add(cb.or(referencePredicates.toArray(Predicate[]::new)));
                query.distinct(true);
            }

            search.getExcludedId()
                    .ifPresent(excludedId -> predicates.add(cb.notEqual(root.get(Projection_.id), excludedId)));

            search.getSimulationStart()
                    .ifPresent(simulationStart -> predicates.add(cb.equal(root.get(Projection_.simulationStart), simulationStart)));

            search.getIds()
                    .ifPresent(ids -> predicates.add(root.get(Projection_.id).in(ids)));

            search.getScenarioId()
                    .ifPresent(scenarioId -> predicates.add(cb.equal(root.get(Projection_.scenario).get(Scenario_.id), scenarioId)));

            search.getFinancialPlanId()
                    .ifPresent(financialPlanId -> predicates.add(cb.equal(root.get(Projection_.financialPlan).get(FinancialPlan_.id), financialPlanId)));

            search.getTargetYear()
                    .ifPresent(targetYear -> predicates.add(cb.equal(root.get(Projection_.targetYear), targetYear)));

            // This is a flag rather than an Optional: when it is true, only projections whose
            // target year is null pass.
            if (search.isTargetYearMissing()) {
                predicates.add(cb.isNull(root.get(Projection_.targetYear)));
            }

            search.getBaseCurrency()
                    .ifPresent(baseCurrency -> predicates.add(cb.equal(root.get(Projection_.baseCurrency), baseCurrency)));

            // Each fetch block checks the result type because a count query, such as the one built
            // for paging, selects a number rather than Projection and cannot carry fetch joins.
            if (search.isFetchMembers() && query.getResultType().equals(Projection.class)) {
                Fetch<Projection, ProjectionPortfolio> fetchMembers =
                        root.fetch(Projection_.members, JoinType.LEFT);
                Fetch<ProjectionPortfolio, Portfolio> fetchPortfolio =
                        fetchMembers.fetch(ProjectionPortfolio_.portfolio, JoinType.LEFT);

                // Asset allocations are fetched through the member's portfolio, so this flag only
                // has an effect together with fetchMembers.
                if (search.isFetchAssetAllocations()) {
                    fetchPortfolio.fetch(Portfolio_.assetAllocations, JoinType.LEFT);
                }

                // Fetch the liquidation-target member together with its persona.
                Fetch<ProjectionPortfolio, ProjectionPortfolio> fetchLiquidationTarget =
                        fetchMembers.fetch(
                                ProjectionPortfolio_.liquidationTargetMember, JoinType.LEFT);
                fetchLiquidationTarget.fetch(ProjectionPortfolio_.persona, JoinType.LEFT);

                // The reference snapshot and the member's own persona hang off the same members
                // fetch, so all member data loads in one query.
                fetchMembers.fetch(ProjectionPortfolio_.referenceSnapshot, JoinType.LEFT);
                fetchMembers.fetch(ProjectionPortfolio_.persona, JoinType.LEFT);

                // Fetched member rows can repeat the projection row, and DISTINCT collapses the
                // repeats.
                query.distinct(true);
            }

            if (search.isFetchPrimaryCashMember() && query.getResultType().equals(Projection.class)) {
                // Fetch the primary cash member together with its portfolio.
                Fetch<Projection, ProjectionPortfolio> fetchPrimary =
                        root.fetch(Projection_.primaryCashMember, JoinType.LEFT);
                fetchPrimary.fetch(ProjectionPortfolio_.portfolio, JoinType.LEFT);
                query.distinct(true);
            }

            if (search.isFetchScenario() && query.getResultType().equals(Projection.class)) {
                Fetch<Projection, Scenario> fetchScenario = root.fetch(Projection_.scenario, JoinType.LEFT);
                // The scenario's asset parameters are fetched through the scenario, so they load
                // only under this flag.
                fetchScenario.fetch(Scenario_.assetParameters, JoinType.LEFT);
                query.distinct(true);
            }

            if (search.isFetchPersonas() && query.getResultType().equals(Projection.class)) {
                root.fetch(Projection_.involvedPersonas, JoinType.LEFT);
                query.distinct(true);
            }

            if (search.isFetchFinancialPlan() && query.getResultType().equals(Projection.class)) {
                root.fetch(Projection_.financialPlan, JoinType.LEFT);
                query.distinct(true);
            }

            // Real-estate entries are loaded together with the real estate behind each entry, as
            // in ProjectionRealEstateSpecifications.
            if (search.isFetchRealEstates() && query.getResultType().equals(Projection.class)) {
                Fetch<Projection, ProjectionRealEstate> fetchRealEstates =
                        root.fetch(Projection_.realEstates, JoinType.LEFT);
                fetchRealEstates.fetch(ProjectionRealEstate_.realEstate, JoinType.LEFT);
                query.distinct(true);
            }

            // Target allocations are fetched straight from the projection, with no nested fetch.
            if (search.isFetchTargetAllocations() && query.getResultType().equals(Projection.class)) {
                root.fetch(Projection_.targetAllocations, JoinType.LEFT);
                query.distinct(true);
            }

            // The list always holds at least the base predicate, and every condition collected
            // above must hold at once.
            return cb.and(predicates.toArray(Predicate[]::new));
        };
    }

}
