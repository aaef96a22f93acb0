/*
 * Entity holding a user id, a release and the acknowledgement time. The unique constraint on
 * user_id and release_id allows at most one row for each user and release.
 */
package ch.horizon.system.model;

import ch.horizon.core.data.base.model.AbstractBaseEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;
import jakarta.validation.constraints.NotNull;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

/** Records that a user has acknowledged a release. */
@Getter
@Setter
@Entity
@Table(
	name = "release_acknowledgement",
	uniqueConstraints = @UniqueConstraint(columnNames = {"user_id", "release_id"})
)
public class ReleaseAcknowledgement extends AbstractBaseEntity {

	// A plain numeric user id, not a relation to a user entity.
	@NotNull
	@Column(name = "user_id")
	private Long userId;

	@ManyToOne(optional = false, fetch = FetchType.LAZY)
	@JoinColumn(name = "release_id")
	private Release release;

	@NotNull
	private LocalDateTime acknowledgedAt;

	@Override
	public String getLabel() {
		// With no release set, the label falls back to the user id alone, e.g. "42". Otherwise it
		// reads "42 - 1.2".
		if (release == null) {
			return String.valueOf(userId);
		}
		return userId + " - " + release.getReleaseVersion();
	}
}
