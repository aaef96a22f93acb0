package ch.horizon.finance.dto.simulation;

import ch.horizon.core.model.Currency;

import java.math.BigDecimal;

/**
 * Scenario configuration.
 * Contains macroeconomic rates and currency settings.
 */
public record SimulatedScenario(
        Long id,
        String name,
        BigDecimal globalInflationRate,
        BigDecimal cashInterestRate,
        BigDecimal debitInterestRate,
        Currency currency,
        BigDecimal fxSpread
) {}
