/*
 * Kinds of changelog entry. They are stored by name, so renaming a constant breaks stored rows.
 */
package ch.horizon.system.model;

public enum ChangelogType {
	FEATURE,
	BUGFIX,
	IMPROVEMENT,
	TECHNICAL
}
