/*
 * Record describing one member of a simulation by id, label, target portfolio, persona and
 * optional portfolio config, with accessors that read through to the portfolio config so callers
 * need no null check on it. When the config is null, each accessor returns a fixed fallback. When
 * the config is present, its value is returned as is, even if that value is itself null.
 */
package ch.horizon.finance.dto.simulation;

import ch.horizon.core.model.Currency;
import ch.horizon.finance.model.market.AssetClass;
import ch.horizon.finance.model.tax.TaxClassification;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Map;

public record SimulationMemberConfig(
                Long id, 
                String label, 
                SimulatedTargetPortfolio targetPortfolio,
                SimulatedPersona persona,
                SimulatedPortfolioConfig portfolioConfig
) {
    /**
     * Helpers for accessing the portfolio config, with defaults when it is absent.
     */
    public TaxClassification taxClassification() { return portfolioConfig != null ? portfolioConfig.taxClassification() : TaxClassification.PRIVATE_ASSETS; }
    /**
     * The numeric fallbacks for fee, expected return, volatility and annual fee rate are zero, so
     * a member without config adds no costs and no growth.
     */
    public BigDecimal liquidationFee() { return portfolioConfig != null ? portfolioConfig.liquidationFee() : BigDecimal.ZERO; }
    /**
     * Both age accessors fall back to null rather than a number, so callers must handle a missing
     * age.
     */
    public Integer earliestWithdrawalAge() { return portfolioConfig != null ? portfolioConfig.earliestWithdrawalAge() : null; }
    public Integer withdrawalPriority() { return portfolioConfig != null ? portfolioConfig.withdrawalPriority() : 0; }
    public Integer investmentPriority() { return portfolioConfig != null ? portfolioConfig.investmentPriority() : 0; }
    public Integer plannedLiquidationAge() { return portfolioConfig != null ? portfolioConfig.plannedLiquidationAge() : null; }
    public Currency currency() { return portfolioConfig != null ? portfolioConfig.currency() : Currency.CHF; }
    public BigDecimal expectedReturn() { return portfolioConfig != null ? portfolioConfig.expectedReturn() : BigDecimal.ZERO; }
    public BigDecimal volatility() { return portfolioConfig != null ? portfolioConfig.volatility() : BigDecimal.ZERO; }
    /**
     * A missing config yields an empty map, not null, so callers can iterate the allocation
     * without a null check.
     */
    public Map<AssetClass, BigDecimal> assetAllocation() { return portfolioConfig != null ? portfolioConfig.assetAllocation() : Collections.emptyMap(); }
    public BigDecimal annualFeeRate() { return portfolioConfig != null ? portfolioConfig.annualFeeRate() : BigDecimal.ZERO; }
    public boolean is1ePlan() { return portfolioConfig != null && portfolioConfig.is1ePlan(); }
}
