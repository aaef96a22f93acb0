/*
 * Search criteria for releases, adding no fields to BaseSearch.
 */
package ch.horizon.system.domain;

import ch.horizon.core.data.base.domain.BaseSearch;

public class ReleaseSearch extends BaseSearch {
}
