package ch.horizon.finance.domain.persona;

import ch.horizon.core.data.base.domain.BaseSearch;

/**
 * Search criteria for persona queries.
 */
public class PersonaSearch extends BaseSearch {

}
