package ch.horizon.finance.dto.simulation;

import ch.horizon.finance.model.market.AssetClass;

import java.math.BigDecimal;

/**
 * Target percentage for an asset class.
 */
public record SimulatedTargetAllocation(
        AssetClass assetClass,
        BigDecimal targetPercentage
) {}
