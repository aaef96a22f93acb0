/*
 * Input record for the simplified withdrawal projection. Every component is a nullable wrapper
 * type, and the implicit constructor makes no checks.
 */
package ch.horizon.ui.finance.service;

import java.math.BigDecimal;
import java.util.List;

/**
 * Fachliche Eingabe fuer die reduzierte Entnahme-Projektion.
 */
public record SimpleRetirementProjectionRequest(
	Long personaId,
	Long scenarioId,
	List<Long> portfolioIds,
	Integer targetAge,
	BigDecimal inflationRateOverride,
	BigDecimal expectedReturnAdjustment
) {

	/**
	 * Shorter form that leaves expectedReturnAdjustment null.
	 */
	public SimpleRetirementProjectionRequest(
		Long personaId,
		Long scenarioId,
		List<Long> portfolioIds,
		Integer targetAge,
		BigDecimal inflationRateOverride
	) {
		this(personaId, scenarioId, portfolioIds, targetAge, inflationRateOverride, null);
	}
}
