/*
 * Derives per-portfolio rates for a simulation from a scenario's asset-class parameters: weighted
 * expected return, dividend yield and modified duration, a volatility from a fixed table, and an
 * effective capital withdrawal tax rate. The weighted methods share one pattern: each allocation
 * percentage is divided by 100 at scale 10, multiplied by the class's value, summed, and rounded
 * to scale 4 HALF_UP. Parameters are looked up first in the scenario's already loaded collection
 * and otherwise through ScenarioAssetParameterService; a class without a parameter contributes
 * zero. findBaseCase returns the current tenant's base-case scenario.
 */
package ch.horizon.finance.service.simulation;

import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.core.data.base.service.BaseEntityAuditSecurityService;
import ch.horizon.core.data.base.specification.BaseSpecifications;
import ch.horizon.core.data.base.util.TenantProvider;
import ch.horizon.finance.domain.simulation.ScenarioSearch;
import ch.horizon.finance.dto.simulation.SimulatedPersonaState;
import ch.horizon.finance.dto.simulation.SimulatedTargetPortfolio;
import ch.horizon.finance.dto.simulation.SimulationMember;
import ch.horizon.finance.model.market.AssetClass;
import ch.horizon.finance.model.portfolio.AssetAllocationEntry;
import ch.horizon.finance.model.portfolio.Portfolio;
import ch.horizon.finance.model.portfolio.PortfolioType;
import ch.horizon.finance.model.projection.ProjectionPortfolio;
import ch.horizon.finance.model.simulation.Scenario;
import ch.horizon.finance.model.simulation.ScenarioAssetParameter;
import ch.horizon.finance.model.tax.TaxClassification;
import ch.horizon.finance.repository.simulation.ScenarioRepository;
import ch.horizon.finance.service.tax.TaxService;
import ch.horizon.finance.specification.simulation.ScenarioSpecifications;
import ch.horizon.user.model.User;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.hibernate.Hibernate;
import org.springframework.stereotype.Service;

@Service
public class ScenarioService
        extends BaseEntityAuditSecurityService<User, Scenario, ScenarioSearch> {

    private final ScenarioRepository repository;
    private final ScenarioSpecifications specifications;
    private final ScenarioAssetParameterService assetParameterService;
    private final TaxService taxService;

    public ScenarioService(final ScenarioRepository repository,
            final ScenarioSpecifications specifications,
            final ScenarioAssetParameterService assetParameterService,
            final TaxService taxService,
            final TenantProvider tenantProvider) {
        super(tenantProvider);
        this.repository = repository;
        this.specifications = specifications;
        this.assetParameterService = assetParameterService;
        this.taxService = taxService;
    }

    @Override
    protected BaseRepository<Scenario> getBaseRepository() {
        return repository;
    }

    @Override
    protected BaseSpecifications<Scenario, ScenarioSearch> getBaseSpecifications() {
        return specifications;
    }

    /**
     * Empty when no tenant is current; otherwise the repository looks up the scenario flagged as
     * base case for that tenant.
     */
    public Optional<Scenario> findBaseCase() {
        return getCurrentTenantId()
                .flatMap(repository::findByTenantIdAndBaseCaseTrue);
    }

    /**
     * Returns the tax as a percentage of amount at scale 4, not as a fraction. It returns zero
     * when member or context is null, when no simulation member shares the member's id, when
     * amount is null or not positive, or when the member's tax classification is null or not
     * subject to capital withdrawal tax.
     */
    public BigDecimal resolveEffectiveTaxRate(final SimulatedTargetPortfolio member,
            final SimulationEngineContext context, final BigDecimal amount) {
        if (member == null || context == null) {
            return BigDecimal.ZERO;
        }

        // Picks the first simulation member whose id equals the portfolio member's id; the tax
        // classification is read from that member's config.
        final SimulationMember simMember = context.getSimulationMembers().stream()
                .filter(m -> m.getId().equals(member.id()))
                .findFirst()
                .orElse(null);
        if (simMember == null) {
            return BigDecimal.ZERO;
        }

        final TaxClassification tClass = simMember.getConfig().taxClassification();

        // If context or amount is missing, we can't calculate progressive tax
        if (context != null && amount != null && amount.signum() > 0 && tClass != null
                && tClass.isSubjectToCapitalWithdrawalTax()) {
            // Check if we have a partner in simulation
            final boolean isMarried = taxService.isCoupleLikeSimulated(
                    context.getUniverse().getPersonaStates().values().stream()
                            .map(SimulatedPersonaState::getPersona)
                            .filter(Objects::nonNull)
                            .toList());

            // The tax is computed on amount together with the withdrawals already recorded for the
            // year in the tax state, a couple flag derived from all non-null personas in the
            // universe, and the regulatory parameters.
            final BigDecimal tax = taxService.calculateCapitalWithdrawalTax(amount,
                    context.getTaxState().getAnnualCapitalWithdrawals(), isMarried,
                    context.getRegulatoryParameters());
            // amount is positive on this path, so the division never has a zero divisor. Example:
            // amount 100000 and tax 5000 give 5000 × 100 / 100000 = 5.0000.
            return tax.multiply(BigDecimal.valueOf(100)).divide(amount, 4, RoundingMode.HALF_UP);
        }

        // Classes not subject to capital withdrawal tax are treated as having 0% tax
        // when calculating net withdrawal amounts.
        return BigDecimal.ZERO;
    }

    /**
     * Example: 60% in a class with expected return 7.00 and 40% in one with 2.00 give 4.2 + 0.8 =
     * 5.0000. Weights are not renormalised, so a class without a parameter still takes its share
     * at zero and pulls the result down, and allocations that do not sum to 100 scale the result.
     */
    public BigDecimal getEffectiveReturn(final Portfolio portfolio, final Scenario scenario) {
        if (portfolio == null || scenario == null) {
            return BigDecimal.ZERO;
        }

        if (!portfolio.getAssetAllocations().isEmpty()) {
            BigDecimal totalReturn = BigDecimal.ZERO;
            for (final AssetAllocationEntry allocation : portfolio.getAssetAllocations()) {
                final BigDecimal assetReturn = findScenarioAssetParameter(
                        scenario,
                        allocation.getAssetClass())
                        .map(ScenarioAssetParameter::getExpectedReturn)
                        .orElse(BigDecimal.ZERO);
                final BigDecimal weight = allocation.getPercentage()
                        .divide(BigDecimal.valueOf(100), 10, RoundingMode.HALF_UP);
                totalReturn = totalReturn.add(assetReturn.multiply(weight));
            }
            return totalReturn.setScale(4, RoundingMode.HALF_UP);
        }

        // Fallback for CASH_ACCOUNT or assets with no mappings
        if (portfolio.getType() == PortfolioType.CASH_ACCOUNT && scenario.getCashInterestRate() != null) {
            return scenario.getCashInterestRate();
        }

        return BigDecimal.ZERO;
    }

    /**
     * Resolves the weighted effective dividend yield for a portfolio based on its
     * asset class mapping.
     */
    public BigDecimal getEffectiveDividendYield(final Portfolio portfolio, final Scenario scenario) {
        if (portfolio == null || scenario == null) {
            return BigDecimal.ZERO;
        }

        // Uses the same weighting as getEffectiveReturn but has no cash-account fallback, so a
        // portfolio without allocations yields zero.
        if (!portfolio.getAssetAllocations().isEmpty()) {
            BigDecimal weightedYield = BigDecimal.ZERO;
            for (final AssetAllocationEntry allocation : portfolio.getAssetAllocations()) {
                final BigDecimal assetYield = findScenarioAssetParameter(
                        scenario,
                        allocation.getAssetClass())
                        .map(ScenarioAssetParameter::getDividendYield)
                        .orElse(BigDecimal.ZERO);
                final BigDecimal weight = allocation.getPercentage()
                        .divide(BigDecimal.valueOf(100), 10, RoundingMode.HALF_UP);
                weightedYield = weightedYield.add(assetYield.multiply(weight));
            }
            return weightedYield.setScale(4, RoundingMode.HALF_UP);
        }

        return BigDecimal.ZERO;
    }

    /**
     * A null scenario gives a base of zero, yet a non-zero delta is still added. Example: base
     * 5.0000 and delta -1.5000 give 3.5000; a null or zero delta returns the base unchanged.
     */
    public BigDecimal resolveEffectiveReturn(final ProjectionPortfolio member, final Scenario scenario) {
        if (member == null) {
            return BigDecimal.ZERO;
        }
        final BigDecimal baseReturn = getEffectiveReturn(member.getPortfolio(), scenario);
        if (member.getExpectedReturnDelta() != null
                && member.getExpectedReturnDelta().compareTo(BigDecimal.ZERO) != 0) {
            return baseReturn.add(member.getExpectedReturnDelta());
        }
        return baseReturn;
    }

    /**
     * Resolves the weighted expected volatility (risk) for a portfolio based on
     * its asset class mapping.
     * This uses hardcoded estimates per asset class.
     */
    public BigDecimal resolveVolatility(final Portfolio portfolio) {
        // Ignores any scenario: each listed class maps to a fixed percentage and every other class
        // to 10.00. Example: 50% EQUITIES and 50% FIXED_INCOME give 8.0000 + 2.5000 = 10.5000.
        if (portfolio == null || portfolio.getAssetAllocations().isEmpty()) {
            return BigDecimal.ZERO;
        }

        BigDecimal totalVol = BigDecimal.ZERO;
        for (final AssetAllocationEntry allocation : portfolio.getAssetAllocations()) {
            final BigDecimal assetVol = switch (allocation.getAssetClass()) {
                case EQUITIES, ETF, ROBO_ADVISOR, ASSET_MANAGEMENT -> new BigDecimal("16.00"); // Global Equities ~15-17%
                case FIXED_INCOME -> new BigDecimal("5.00"); // Global Bonds ~5%
                case CASH -> BigDecimal.ZERO;
                case CRYPTO -> new BigDecimal("60.00"); // High crypto risk
                case REAL_ESTATE -> new BigDecimal("8.00"); // Real estate ~8%
                case COMMODITIES -> new BigDecimal("15.00"); // Commodities ~15%
                default -> new BigDecimal("10.00");
            };
            final BigDecimal weight = allocation.getPercentage()
                    .divide(BigDecimal.valueOf(100), 10, RoundingMode.HALF_UP);
            totalVol = totalVol.add(assetVol.multiply(weight));
        }
        return totalVol.setScale(4, RoundingMode.HALF_UP);
    }

    /**
     * Resolves the weighted effective modified duration for a portfolio based on its
     * asset class mapping.
     */
    public BigDecimal resolveModifiedDuration(final Portfolio portfolio, final Scenario scenario) {
        // Each class's value comes from getModifiedDurationFromAssetParameter and is weighted like
        // the return; missing parameters count as zero, and a portfolio without allocations yields
        // zero.
        if (portfolio == null || scenario == null) {
            return BigDecimal.ZERO;
        }

        if (portfolio.getAssetAllocations().isEmpty()) {
            return BigDecimal.ZERO;
        }

        BigDecimal totalDuration = BigDecimal.ZERO;
        for (final AssetAllocationEntry allocation : portfolio.getAssetAllocations()) {
            final BigDecimal assetDuration = findScenarioAssetParameter(
                    scenario,
                    allocation.getAssetClass())
                    .map(this::getModifiedDurationFromAssetParameter)
                    .orElse(BigDecimal.ZERO);

            final BigDecimal weight = allocation.getPercentage()
                    .divide(BigDecimal.valueOf(100), 10, RoundingMode.HALF_UP);

            totalDuration = totalDuration.add(assetDuration.multiply(weight));
        }
        return totalDuration.setScale(4, RoundingMode.HALF_UP);
    }

    /**
     * A parameter whose source field is null contributes zero instead of failing the later
     * multiplication.
     */
    private BigDecimal getModifiedDurationFromAssetParameter(final ScenarioAssetParameter assetParameter) {
        return assetParameter.getVolatility() != null
                ? assetParameter.getVolatility()
                : BigDecimal.ZERO;
    }

    /**
     * A null scenario or asset class yields empty. A parameter in the loaded collection wins and
     * avoids a query; only a persisted scenario with a non-null id falls back to the database, so
     * an unsaved scenario without loaded parameters resolves to empty and its classes count as
     * zero.
     */
    private Optional<ScenarioAssetParameter> findScenarioAssetParameter(
            final Scenario scenario,
            final AssetClass assetClass) {
        if (scenario == null || assetClass == null) {
            return Optional.empty();
        }
        final Optional<ScenarioAssetParameter> inMemory = findInMemoryScenarioAssetParameter(
                scenario,
                assetClass);
        if (inMemory.isPresent()) {
            return inMemory;
        }
        if (scenario.getId() != null) {
            return assetParameterService.findByScenarioAndAssetClass(scenario.getId(), assetClass);
        }
        return Optional.empty();
    }

    private Optional<ScenarioAssetParameter> findInMemoryScenarioAssetParameter(
            final Scenario scenario,
            final AssetClass assetClass) {
        final Set<ScenarioAssetParameter> assetParameters = scenario.getAssetParameters();
        // Hibernate.isInitialized is checked before the set is touched, so an unloaded lazy
        // collection is not loaded here and the database lookup handles it instead. An initialized
        // but empty set also falls through to that lookup.
        if (assetParameters == null
                || !Hibernate.isInitialized(assetParameters)
                || assetParameters.isEmpty()) {
            return Optional.empty();
        }
        // Asset classes are compared by identity as enum constants; null entries are skipped, and
        // if duplicates are present the first match wins.
        return assetParameters.stream()
                .filter(parameter -> parameter != null && assetClass == parameter.getAssetClass())
                .findFirst();
    }
}
