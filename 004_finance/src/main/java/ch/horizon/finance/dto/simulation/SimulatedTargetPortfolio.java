package ch.horizon.finance.dto.simulation;

import ch.horizon.core.model.Currency;
import ch.horizon.finance.model.tax.TaxClassification;

/**
 * Minimal portfolio reference for cashflow targeting.
 */
public record SimulatedTargetPortfolio(
        Long id,
        String portfolioName,
        TaxClassification taxClassification,
        Currency currency,
        Long personaId
) {}
