package ch.horizon.finance.domain.flowdiagram;

import ch.horizon.core.data.base.domain.BaseSearch;

/**
 * Search criteria for money flow diagram queries.
 */
public class MoneyFlowDiagramSearch extends BaseSearch {

}
