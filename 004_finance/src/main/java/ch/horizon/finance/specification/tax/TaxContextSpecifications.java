/*
 * Combines the base-class security specification with an optional restriction to tax contexts
 * whose persona id is in the search's list.
 */
package ch.horizon.finance.specification.tax;

import ch.horizon.core.data.base.specification.BaseSecuritySpecifications;
import ch.horizon.finance.domain.tax.TaxContextSearch;
import ch.horizon.finance.model.persona.Persona_;
import ch.horizon.finance.model.tax.TaxContext;
import ch.horizon.finance.model.tax.TaxContext_;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Component;

@Component
public class TaxContextSpecifications extends BaseSecuritySpecifications<TaxContext, TaxContextSearch> {

    @Override
    public Specification<TaxContext> findByCriteria(final TaxContextSearch search) {
        // An empty persona list yields conjunction(), an always-true predicate, so no persona
        // restriction is applied. The IN clause is only built when there are ids to compare
        // against.
        return super.findByCriteria(search)
                .and((root, query, builder) ->
                        search.getPersonaIds().isEmpty() ?
                                builder.conjunction() :
                                root.get(TaxContext_.persona).get(Persona_.id).in(search.getPersonaIds()));
    }
}
