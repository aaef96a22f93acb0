/*
 * Pairs a SimulationResult with PreviewMetadata that describes the inputs and per-portfolio
 * figures behind it. Nested records hold portfolio start bases with optional asset-allocation
 * slices, start-to-end developments, asset-class warnings and per-asset-class assumptions. The
 * shorter constructors fill trailing components with defaults, so callers can omit them.
 */
package ch.horizon.ui.finance.service;

import ch.horizon.core.model.Currency;
import ch.horizon.finance.dto.simulation.SimulationResult;
import ch.horizon.finance.model.market.AssetClass;
import ch.horizon.finance.model.portfolio.PortfolioType;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

/**
 * Fachliche Antwort fuer die reduzierte Entnahme-Projektion.
 */
public record SimpleRetirementProjectionResult(
	SimulationResult simulationResult,
	PreviewMetadata metadata
) {

	/**
	 * Collects the projection context: persona, ages and dates, rates, base currency, output
	 * flags, and four per-portfolio lists. The implicit constructor stores them as given, with no
	 * defaults or copies.
	 */
	public record PreviewMetadata(
		String personaName,
		Integer currentAge,
		LocalDate simulationStart,
		Integer targetYear,
		Integer targetAge,
		String scenarioName,
		BigDecimal inflationRate,
		BigDecimal cashInterestRate,
		BigDecimal debitInterestRate,
		Currency baseCurrency,
		boolean inflationAdjustedOutput,
		boolean syntheticCashPortfolioAdded,
		List<PortfolioBasis> portfolios,
		List<PortfolioDevelopment> portfolioDevelopments,
		List<PortfolioAssetClassWarning> assetClassWarnings,
		List<AssetAssumption> assetAssumptions
	) {
	}

	public record PortfolioBasis(
		Long memberId,
		String name,
		PortfolioType type,
		Currency currency,
		BigDecimal startValue,
		BigDecimal baseStartValue,
		BigDecimal sharePercentage,
		BigDecimal effectiveReturn,
		BigDecimal effectiveDividendYield,
		boolean missingAssetClasses,
		boolean syntheticCashPortfolio,
		List<PortfolioAssetSlice> assetAllocation
	) {
		/**
		 * Sets assetAllocation to List.of(), an immutable empty list, so adding to it throws
		 * UnsupportedOperationException.
		 */
		public PortfolioBasis(
			Long memberId,
			String name,
			PortfolioType type,
			Currency currency,
			BigDecimal startValue,
			BigDecimal baseStartValue,
			BigDecimal sharePercentage,
			BigDecimal effectiveReturn,
			BigDecimal effectiveDividendYield,
			boolean missingAssetClasses,
			boolean syntheticCashPortfolio
		) {
			this(
				memberId,
				name,
				type,
				currency,
				startValue,
				baseStartValue,
				sharePercentage,
				effectiveReturn,
				effectiveDividendYield,
				missingAssetClasses,
				syntheticCashPortfolio,
				List.of()
			);
		}

		/**
		 * Marks the portfolio as not synthetic cash and leaves its allocation empty.
		 */
		public PortfolioBasis(
			Long memberId,
			String name,
			PortfolioType type,
			Currency currency,
			BigDecimal startValue,
			BigDecimal baseStartValue,
			BigDecimal sharePercentage,
			BigDecimal effectiveReturn,
			BigDecimal effectiveDividendYield,
			boolean missingAssetClasses
		) {
			this(
				memberId,
				name,
				type,
				currency,
				startValue,
				baseStartValue,
				sharePercentage,
				effectiveReturn,
				effectiveDividendYield,
				missingAssetClasses,
				false,
				List.of()
			);
		}

		/**
		 * Minimal form: return and dividend yield become BigDecimal.ZERO, both flags are false,
		 * and the allocation is empty. A caller that has a real return must use a longer
		 * constructor.
		 */
		public PortfolioBasis(
			Long memberId,
			String name,
			PortfolioType type,
			Currency currency,
			BigDecimal startValue,
			BigDecimal baseStartValue,
			BigDecimal sharePercentage
		) {
			this(
				memberId,
				name,
				type,
				currency,
				startValue,
				baseStartValue,
				sharePercentage,
				BigDecimal.ZERO,
				BigDecimal.ZERO,
				false,
				false,
				List.of()
			);
		}
	}

	/**
	 * One asset class and its percentage share in a portfolio's allocation.
	 */
	public record PortfolioAssetSlice(AssetClass assetClass, BigDecimal percentage) {
	}

	/**
	 * Start and end value of one portfolio, with the change and change percentage as the caller
	 * supplies them; nothing here derives change from the two values.
	 */
	public record PortfolioDevelopment(
		Long memberId,
		String name,
		PortfolioType type,
		Currency currency,
		BigDecimal startValue,
		BigDecimal endValue,
		BigDecimal change,
		BigDecimal changePercentage,
		boolean syntheticCashPortfolio
	) {
		/**
		 * Sets syntheticCashPortfolio to false.
		 */
		public PortfolioDevelopment(
			Long memberId,
			String name,
			PortfolioType type,
			Currency currency,
			BigDecimal startValue,
			BigDecimal endValue,
			BigDecimal change,
			BigDecimal changePercentage
		) {
			this(memberId, name, type, currency, startValue, endValue, change, changePercentage, false);
		}
	}

	public record PortfolioAssetClassWarning(Long memberId, Long portfolioId, String name, PortfolioType type) {
		/**
		 * Leaves portfolioId null for callers that know only the member id.
		 */
		public PortfolioAssetClassWarning(Long memberId, String name, PortfolioType type) {
			this(memberId, null, name, type);
		}
	}

	/**
	 * Expected return, volatility and dividend yield assumed for one asset class.
	 */
	public record AssetAssumption(
		AssetClass assetClass,
		BigDecimal expectedReturn,
		BigDecimal volatility,
		BigDecimal dividendYield
	) {
	}
}
