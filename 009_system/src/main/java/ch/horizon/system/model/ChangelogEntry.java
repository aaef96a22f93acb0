/*
 * JPA entity for one changelog entry. It holds a description of up to 2,000 characters, a type,
 * the set of app identifiers it applies to, and the release it belongs to. Both enums are stored
 * by name.
 */
package ch.horizon.system.model;

import ch.horizon.core.common.model.AppIdentifier;
import ch.horizon.core.data.base.model.BaseEntityAudit;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Entity
@Table(name = "changelog_entry")
public class ChangelogEntry extends BaseEntityAudit {

	@NotEmpty
	@Column(length = 2_000)
	private String description;

	@NotNull
	@Enumerated(EnumType.STRING)
	private ChangelogType type;

	/**
	 * App identifiers live in the changelog_entry_app table, one row per identifier keyed by
	 * changelog_entry_id. A new entity starts with an empty set, not null.
	 */
	@ElementCollection
	@CollectionTable(
		name = "changelog_entry_app",
		joinColumns = @JoinColumn(name = "changelog_entry_id")
	)
	@Enumerated(EnumType.STRING)
	@Column(name = "app_identifier")
	private Set<AppIdentifier> appIdentifiers = new HashSet<>();

	/**
	 * Every entry must have a release. The release is loaded lazily, only when it is first
	 * accessed.
	 */
	@ManyToOne(optional = false, fetch = FetchType.LAZY)
	@JoinColumn(name = "release_id")
	private Release release;

	/**
	 * Uses the description as the label.
	 */
	@Override
	public String getLabel() {
		return description;
	}
}
