/*
 * Builds the JPA criteria for portfolios as an AND of predicates: the base class's criteria, then
 * one predicate per search field that is present. For entity queries it can also fetch-join asset
 * allocations and personas. Filters cover name or description text, exact name, persona membership
 * or its absence, type, investment profile fields, currency and a set of ids.
 */
package ch.horizon.finance.specification.portfolio;

import ch.horizon.core.data.base.specification.BaseSecuritySpecifications;
import ch.horizon.finance.domain.portfolio.PortfolioSearch;
import ch.horizon.finance.model.persona.Persona_;
import ch.horizon.finance.model.portfolio.Portfolio;
import ch.horizon.finance.model.portfolio.Portfolio_;

import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Component;

@Component
public class PortfolioSpecifications extends BaseSecuritySpecifications<Portfolio, PortfolioSearch> {

    @Override
    public Specification<Portfolio> findByCriteria(PortfolioSearch search) {
        return (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            predicates.add(super.findByCriteria(search).toPredicate(root, query, cb));

            // Fetch joins are added only when the query returns Portfolio entities, so count
            // queries, whose result type differs, are left without them.
            if (search.isFetchAssetAllocations() && query.getResultType()
                    .equals(Portfolio.class)) {
                root.fetch(Portfolio_.assetAllocations, JoinType.LEFT);
                // A left fetch of a collection repeats the portfolio row once per element, and
                // distinct collapses those duplicates.
                query.distinct(true);
            }
            if (search.isFetchPersonas() && query.getResultType()
                    .equals(Portfolio.class)) {
                root.fetch(Portfolio_.personas, JoinType.LEFT);
                query.distinct(true);
            }

            search.getFilter()
                    .ifPresent(filterValue -> {
                        if (!filterValue.isEmpty()) {
                            // The pattern comes from the base class and is lowercased, and both
                            // columns are lowercased too, so the text match ignores case.
                            String filterPattern = getFilterPatternLike(filterValue).toLowerCase();
                            predicates.add(cb.or(cb.like(cb.lower(root.get(Portfolio_.name)), filterPattern), cb.like(cb.lower(root.get(Portfolio_.description)), filterPattern)));
                        }
                    });

            search.getExactName()
                    .ifPresent(name -> predicates.add(cb.equal(root.get(Portfolio_.name), name)));

            if (search.isWithoutPersonas()) {
                // isEmpty keeps only portfolios that have no personas at all.
                predicates.add(cb.isEmpty(root.get(Portfolio_.personas)));
            }
            search.getPersonaId()
                    .ifPresent(personaId -> {
                        // This is a separate inner join from any fetch above, so only portfolios
                        // linked to the requested persona remain.
                        var person = root.join(Portfolio_.personas);
                        predicates.add(cb.equal(person.get(Persona_.id), personaId));
                        // the persona must belong to the same tenant as the portfolio
                        predicates.add(cb.equal(person.get(Persona_.tenantId), root.get(Portfolio_.tenantId)));
                    });
            search.getType()
                    .ifPresent(type -> predicates.add(cb.equal(root.get(Portfolio_.type), type)));
            search.getRiskRating()
                    .ifPresent(riskRating -> predicates.add(cb.equal(root.get(Portfolio_.investmentProfile).get("riskRating"), riskRating)));
            search.getInvestmentRegion()
                    .ifPresent(region -> predicates.add(cb.equal(root.get(Portfolio_.investmentProfile).get("investmentRegion"), region)));
            search.getEsgClassification()
                    .ifPresent(esg -> predicates.add(cb.equal(root.get(Portfolio_.investmentProfile).get("esgClassification"), esg)));
            search.getLiquidityProfile()
                    .ifPresent(liquidity -> predicates.add(cb.equal(root.get(Portfolio_.investmentProfile).get("liquidityProfile"), liquidity)));
            search.getInvestmentStrategy()
                    .ifPresent(strategy -> predicates.add(cb.equal(root.get(Portfolio_.investmentProfile).get("investmentStrategy"), strategy)));
            search.getCurrency()
                    .ifPresent(currency -> predicates.add(cb.equal(root.get(Portfolio_.currency), currency)));
            search.getPortfolioIds()
                    .ifPresent(portfolioIds -> predicates.add(portfolioIds.isEmpty() ? cb.disjunction() : root.get(Portfolio_.id).in(portfolioIds)));
            return cb.and(predicates.toArray(Predicate[]::new));
        };
    }
}
