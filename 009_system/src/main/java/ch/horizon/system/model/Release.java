/*
 * JPA entity for a release, stored in the release_info table. It holds a unique version string, a
 * release date, a status, a title and an optional description of up to 4,000 characters.
 */
package ch.horizon.system.model;

import ch.horizon.core.data.base.model.BaseEntityAudit;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Entity
@Table(name = "release_info")
public class Release extends BaseEntityAudit {

	@NotEmpty
	@Column(unique = true)
	private String releaseVersion;

	@NotNull
	private LocalDateTime releaseDate;

	/**
	 * A new release starts as DRAFT and is stored by enum name.
	 */
	@NotNull
	@Enumerated(EnumType.STRING)
	private ReleaseStatus status = ReleaseStatus.DRAFT;

	@NotEmpty
	private String title;

	@Column(length = 4_000)
	private String description;

	/**
	 * The label is the title followed by the version, e.g. title "Spring" and version "1.2" give
	 * "Spring (1.2)".
	 */
	@Override
	public String getLabel() {
		return title + " (" + releaseVersion + ')';
	}
}
