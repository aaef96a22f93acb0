/*
 * Lifecycle states of a release. They are stored by name, and new releases default to DRAFT.
 */
package ch.horizon.system.model;

public enum ReleaseStatus {
	DRAFT,
	PUBLISHED,
	ARCHIVED
}
