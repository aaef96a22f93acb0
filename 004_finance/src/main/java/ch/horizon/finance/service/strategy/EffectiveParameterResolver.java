package ch.horizon.finance.service.strategy;

import ch.horizon.core.model.Currency;
import ch.horizon.finance.dto.simulation.SimulatedPortfolioConfig;
import ch.horizon.finance.model.market.AssetClass;
import ch.horizon.finance.model.portfolio.AssetAllocationEntry;
import ch.horizon.finance.model.portfolio.InvestmentProfile;
import ch.horizon.finance.model.portfolio.LiquidationParameters;
import ch.horizon.finance.model.portfolio.Portfolio;
import ch.horizon.finance.model.portfolio.PortfolioType;
import ch.horizon.finance.model.projection.ProjectionPortfolio;
import ch.horizon.finance.model.projection.ProjectionRealEstate;
import ch.horizon.finance.model.property.RealEstate;
import ch.horizon.finance.model.simulation.Scenario;
import ch.horizon.finance.model.tax.TaxClassification;
import ch.horizon.finance.service.simulation.ScenarioService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * Resolves and merges financial parameters into simulation-ready portfolio configs.
 */
@Service
public class EffectiveParameterResolver {

    private final ScenarioService scenarioService;

    public EffectiveParameterResolver(ScenarioService scenarioService) {
        this.scenarioService = scenarioService;
    }

    /**
     * Resolves the effective configuration for a portfolio, including
     * its tax classification.
     *
     * @param pp       Projection-portfolio link
     * @param scenario Active macroeconomic scenario
     * @return Fully merged {@link SimulatedPortfolioConfig}
     */
    public SimulatedPortfolioConfig resolveConfig(ProjectionPortfolio pp, Scenario scenario) {
        // The portfolio, the merged liquidation parameters and the effective investment profile
        // are dereferenced without null checks, so the link must supply all three.
        Portfolio p = pp.getPortfolio();

        // Effective values resolved via the scenario service
        BigDecimal expectedReturn  = scenarioService.resolveEffectiveReturn(pp, scenario);
        BigDecimal dividendYield   = scenarioService.getEffectiveDividendYield(p, scenario);
        BigDecimal modifiedDuration = scenarioService.resolveModifiedDuration(p, scenario);
        BigDecimal volatility      = scenarioService.resolveVolatility(p);

        // A projection-level fee overrides the portfolio fee. If both are null, the config
        // receives zero.
        BigDecimal annualFee       = pp.getAnnualFeeRate() != null ? pp.getAnnualFeeRate() : p.getAnnualFeeRate();

        // Liquidation parameters from portfolio and projection
        LiquidationParameters lp        = p.getLiquidationParameters().merge(pp.getLiquidationParameters());
        
        // If the merged parameters give no earliest withdrawal age, the portfolio type decides: 60
        // for PENSION_3A and VESTED_BENEFITS, 58 for PENSION_FUND, and 0 for other or null types.
        Integer earliestWithdrawalAge = lp.getEarliestWithdrawalAge();
        if (earliestWithdrawalAge == null) {
            PortfolioType type = p.getType();
            earliestWithdrawalAge = type == null ? 0 : switch (type) {
                case PENSION_3A, VESTED_BENEFITS -> 60;
                case PENSION_FUND -> 58;
                default           -> 0;
            };
        }

        // Asset allocation from the portfolio
        BigDecimal reFraction = BigDecimal.ZERO;
        Map<AssetClass, BigDecimal> assetAllocation = Collections.emptyMap();

        // Percentages are turned into fractions at scale 10, so 35 becomes 0.3500000000.
        // toUnmodifiableMap throws IllegalStateException if an asset class appears twice, and
        // NullPointerException on a null class or percentage.
        if (p.getAssetAllocations() != null && !p.getAssetAllocations().isEmpty()) {
            // Use exact portfolio allocation
            assetAllocation = p.getAssetAllocations().stream()
                    .collect(Collectors.toUnmodifiableMap(
                            AssetAllocationEntry::getAssetClass,
                            aa -> aa.getPercentage().divide(BigDecimal.valueOf(100), 10, RoundingMode.HALF_UP)
                    ));
            // The real-estate share stays zero when the allocation has no REAL_ESTATE entry or the
            // portfolio has no allocation at all.
            reFraction = assetAllocation.getOrDefault(AssetClass.REAL_ESTATE, BigDecimal.ZERO);
        }

        InvestmentProfile ip = pp.getEffectiveInvestmentProfile();

        // Unset withdrawal and investment priorities default to 100, and a link without a persona
        // yields a null persona id.
        return new SimulatedPortfolioConfig(
                pp.getId(),
                p.getLabel(),
                pp.getPersona() != null ? pp.getPersona().getId() : null,
                expectedReturn,
                volatility,
                dividendYield,
                modifiedDuration,
                annualFee != null ? annualFee : BigDecimal.ZERO,
                lp.getLiquidationFee() != null ? lp.getLiquidationFee() : BigDecimal.ZERO,
                lp.getConversionRate() != null ? lp.getConversionRate() : BigDecimal.ZERO,
                p.getCurrency(),
                p.getTaxClassification(),
                pp.getWithdrawalPriority() != null ? pp.getWithdrawalPriority() : 100,
                pp.getInvestmentPriority() != null ? pp.getInvestmentPriority() : 100,
                p.is1ePlan(),
                earliestWithdrawalAge,
                lp.getPlannedLiquidationAge(),
                reFraction,
                assetAllocation,
                ip.getRiskRating(),
                ip.getInvestmentRegion(),
                ip.getEsgClassification(),
                ip.getInvestmentStrategy(),
                ip.getLiquidityProfile()
        );
    }

    /**
     * Creates a synthetic mortgage configuration.
     * Mortgages have no market volatility and use the debit interest rate as their rate.
     *
     * @param pre      Real estate with existing mortgage
     * @param scenario Active macroeconomic scenario (for the debit interest rate)
     * @return Synthetic {@link SimulatedPortfolioConfig} for the mortgage
     */
    public SimulatedPortfolioConfig resolveMortgageConfig(ProjectionRealEstate pre,
                                                          Scenario scenario) {
        RealEstate re = pre.getRealEstate();
        // Unlike resolveConfig, this method accepts a null scenario and then falls back to the
        // fixed rate.
        BigDecimal debitRate = (scenario != null && scenario.getDebitInterestRate() != null)
                ? scenario.getDebitInterestRate()
                : new BigDecimal("5.0000"); // Fallback if the scenario provides no debit rate

        // The mortgage config zeroes volatility, yield, duration and all fees. It defaults to CHF,
        // uses priorities of 999 against the default 100 for portfolios, and leaves the
        // investment-profile fields null.
        return new SimulatedPortfolioConfig(
                pre.getId(),
                "Hypothek: " + re.getLabel(),
                re.getOwner() != null ? re.getOwner().getId() : null,
                debitRate, // Mortgage interest rate as the "return"
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                re.getCurrency() != null ? re.getCurrency() : Currency.CHF,
                TaxClassification.PRIVATE_ASSETS,
                999, // withdrawalPriority for mortgage
                999, // investmentPriority for mortgage
                false,    // is1ePlan
                0,        // earliestWithdrawalAge (irrelevant)
                null,     // plannedLiquidationAge
                BigDecimal.ZERO,         // realEstateFraction (mortgage IS the debt)
                Collections.emptyMap(),  // assetAllocation (irrelevant for mortgage)
                null, null, null, null, null
        );
    }
}
