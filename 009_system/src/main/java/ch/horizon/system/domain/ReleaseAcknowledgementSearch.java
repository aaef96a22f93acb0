/*
 * Search criteria for release acknowledgements, filtering by release id and user id.
 */
package ch.horizon.system.domain;

import ch.horizon.core.data.base.domain.BaseSearch;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ReleaseAcknowledgementSearch extends BaseSearch {

	private Long releaseId;
	private Long userId;
}
