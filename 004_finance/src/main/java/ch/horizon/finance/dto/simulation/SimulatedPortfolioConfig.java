package ch.horizon.finance.dto.simulation;

import ch.horizon.core.model.Currency;
import ch.horizon.finance.model.market.AssetClass;
import ch.horizon.finance.model.market.EsgClassification;
import ch.horizon.finance.model.market.InvestmentRegion;
import ch.horizon.finance.model.market.InvestmentStrategy;
import ch.horizon.finance.model.market.LiquidityProfile;
import ch.horizon.finance.model.market.RiskRating;
import ch.horizon.finance.model.tax.TaxClassification;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Configuration for a portfolio in the simulation.
 * Contains returns, rates and classification data.
 */
public record SimulatedPortfolioConfig(
        Long id,
        String label,
        Long personaId,
        BigDecimal expectedReturn,
        BigDecimal volatility,
        BigDecimal dividendYield,
        BigDecimal modifiedDuration,
        BigDecimal annualFeeRate,
        BigDecimal liquidationFee,
        BigDecimal conversionRate,
        Currency currency,
        TaxClassification taxClassification,
        int withdrawalPriority,
        int investmentPriority,
        boolean is1ePlan,
        Integer earliestWithdrawalAge,
        Integer plannedLiquidationAge,
        BigDecimal realEstateFraction,
        Map<AssetClass, BigDecimal> assetAllocation,
        RiskRating riskRating,
        InvestmentRegion investmentRegion,
        EsgClassification esgClassification,
        InvestmentStrategy investmentStrategy,
        LiquidityProfile liquidityProfile
) {}
