package ch.horizon.finance.model.tax;

/**
 * Lifecycle status for regulatory parameter sets.
 */
public enum RegulatoryParameterSetStatus {
	/**
	 * Persisted by name through EnumType.STRING, so renaming constants breaks stored sets.
	 */
	DRAFT,
	ACTIVE,
	ARCHIVED
}
