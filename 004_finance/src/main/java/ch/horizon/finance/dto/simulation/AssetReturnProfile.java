package ch.horizon.finance.dto.simulation;

import java.math.BigDecimal;

/**
 * Return assumptions for an asset: annual return, dividend yield, modified duration.
 */
public record AssetReturnProfile(
        BigDecimal annualReturn,
        BigDecimal dividendYield,
        BigDecimal modifiedDuration
) {
}
