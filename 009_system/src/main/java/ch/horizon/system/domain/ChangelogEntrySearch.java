/*
 * Search criteria for changelog entries: a description, a release id and two fetch flags whose
 * getters return Optional.
 */
package ch.horizon.system.domain;

import ch.horizon.core.data.base.domain.BaseSearch;

import java.util.Optional;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ChangelogEntrySearch extends BaseSearch {

	private String description;
	private Long releaseId;
	private Boolean fetchAppIdentifiers;
	private Boolean fetchRelease;

	/**
	 * A hand-written getter stops Lombok from generating one, so an unset flag comes back as
	 * Optional.empty and not as null.
	 */
	public Optional<Boolean> getFetchAppIdentifiers() {
		return Optional.ofNullable(fetchAppIdentifiers);
	}

	public Optional<Boolean> getFetchRelease() {
		return Optional.ofNullable(fetchRelease);
	}
}
