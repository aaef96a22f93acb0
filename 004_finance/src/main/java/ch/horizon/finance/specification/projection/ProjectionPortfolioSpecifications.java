/*
 * Builds the JPA criteria filter for projection-portfolio links. The inherited base predicate is
 * ANDed with an equality on the linked projection id and another on the portfolio id, and each is
 * added only when the search holds it as a present Optional.
 */
package ch.horizon.finance.specification.projection;

import ch.horizon.core.data.base.specification.BaseSecuritySpecifications;
import ch.horizon.finance.domain.projection.ProjectionPortfolioSearch;
import ch.horizon.finance.model.portfolio.Portfolio_;
import ch.horizon.finance.model.projection.ProjectionPortfolio;
import ch.horizon.finance.model.projection.ProjectionPortfolio_;
import ch.horizon.finance.model.projection.Projection_;

import jakarta.persistence.criteria.Predicate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Component;

@Component
public class ProjectionPortfolioSpecifications extends BaseSecuritySpecifications<ProjectionPortfolio, ProjectionPortfolioSearch> {

    @Override
    public Specification<ProjectionPortfolio> findByCriteria(ProjectionPortfolioSearch search) {
        // The intersection cast makes the lambda Serializable, and the predicate list is rebuilt
        // on each evaluation, so one Specification can serve several queries.
        return (Specification<ProjectionPortfolio> & Serializable) (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            predicates.add(super.findByCriteria(search).toPredicate(root, query, cb));

            // Absent Optionals add nothing. Giving both ids narrows the result to links between
            // that projection and that portfolio, e.g. projection 3 with portfolio 7.
            search.getProjectionId()
                    .ifPresent(projectionId -> predicates.add(cb.equal(root.get(ProjectionPortfolio_.projection)
                            .get(Projection_.id), projectionId)));

            search.getPortfolioId()
                    .ifPresent(portfolioId -> predicates.add(cb.equal(root.get(ProjectionPortfolio_.portfolio)
                            .get(Portfolio_.id), portfolioId)));

            return cb.and(predicates.toArray(Predicate[]::new));
        };
    }

}
