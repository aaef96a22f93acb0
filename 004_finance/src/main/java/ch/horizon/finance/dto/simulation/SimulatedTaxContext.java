package ch.horizon.finance.dto.simulation;

import ch.horizon.core.model.Canton;

import java.math.BigDecimal;
import java.time.LocalDate;

/**
 * DTO for tax context data used in simulation.
 * Simplified immutable snapshot of tax-relevant information.
 */
public record SimulatedTaxContext(
        LocalDate validFrom,
        Canton canton,
        BigDecimal taxMultiplierCanton,
        BigDecimal taxMultiplierMunicipality,
        String zipCode,
        Integer bfsNumber,
        String confessionType
) {}
