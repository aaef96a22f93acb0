/*
 * Query specifications for money flow diagrams, applying only the inherited base entity and
 * security criteria.
 */
package ch.horizon.finance.specification.flowdiagram;

import ch.horizon.core.data.base.specification.BaseSecuritySpecifications;
import ch.horizon.finance.domain.flowdiagram.MoneyFlowDiagramSearch;
import ch.horizon.finance.model.flowdiagram.MoneyFlowDiagram;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Component;

@Component
public class MoneyFlowDiagramSpecifications
    extends BaseSecuritySpecifications<MoneyFlowDiagram, MoneyFlowDiagramSearch> {

  @Override
  public Specification<MoneyFlowDiagram> findByCriteria(MoneyFlowDiagramSearch aSearch) {
    // No diagram-specific filters exist; the result is the base specification unchanged.
    return super.findByCriteria(aSearch);
  }
}
