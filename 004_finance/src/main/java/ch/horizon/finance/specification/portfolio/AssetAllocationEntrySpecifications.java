/*
 * Builds the JPA criteria for asset allocation entries by taking the base class's criteria for the
 * search and, when a portfolio id is given, narrowing the result to that one portfolio.
 */
package ch.horizon.finance.specification.portfolio;

import ch.horizon.core.data.base.specification.BaseSecuritySpecifications;
import ch.horizon.finance.domain.portfolio.AssetAllocationEntrySearch;
import ch.horizon.finance.model.portfolio.AssetAllocationEntry;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Component;

@Component
public class AssetAllocationEntrySpecifications
        extends BaseSecuritySpecifications<AssetAllocationEntry, AssetAllocationEntrySearch> {

    @Override
    public Specification<AssetAllocationEntry> findByCriteria(AssetAllocationEntrySearch search) {
        return (root, query, cb) -> {
            Specification<AssetAllocationEntry> spec = super.findByCriteria(search);
            if (search.getPortfolioId() != null) {
                // The portfolio is reached through the string attribute names "portfolio" and
                // "id", so a renamed field only fails when the query runs; without a portfolio id
                // the base criteria apply unchanged.
                spec = spec.and((r, q, b) -> b.equal(r.get("portfolio").get("id"), search.getPortfolioId()));
            }
            return spec.toPredicate(root, query, cb);
        };
    }
}
