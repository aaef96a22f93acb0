package ch.horizon.finance.model.tax;

/**
 * UI support finding for {@link TaxData} validation.
 */
public record TaxDataFinding(
		String field,
		String messageKey,
		String fixKey,
		String legacyMessage
) {
}
