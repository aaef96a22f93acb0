/*
 * Holds optional filter and fetch criteria for portfolio queries: a type, an exact name, a persona
 * id, a without-personas flag, five market classifications, a currency and a collection of
 * portfolio ids. Two more flags ask for asset allocations and personas to be loaded. Object-valued
 * criteria come back wrapped in Optional, empty while the field is null. The one filter flag and
 * the two fetch flags are plain booleans that start false, whether set explicitly or by Java's
 * field default. Setters assign directly, with no copying or validation, so any combination of
 * criteria can be set.
 */
package ch.horizon.finance.domain.portfolio;

import ch.horizon.core.data.base.domain.BaseSearch;
import ch.horizon.core.model.Currency;
import ch.horizon.finance.model.market.EsgClassification;
import ch.horizon.finance.model.market.InvestmentRegion;
import ch.horizon.finance.model.market.InvestmentStrategy;
import ch.horizon.finance.model.market.LiquidityProfile;
import ch.horizon.finance.model.market.RiskRating;
import ch.horizon.finance.model.portfolio.PortfolioType;

import java.util.Collection;
import java.util.Optional;

/**
 * Search criteria for portfolio queries.
 */
public class PortfolioSearch extends BaseSearch {

    private PortfolioType type;
    /**
     * Stored exactly as given, with no trimming or case change here.
     */
    private String exactName;
    private Long personaId;
    /**
     * withoutPersonas and personaId are separate fields, and both can be set at once. How they
     * combine is left to the code that reads this search.
     */
    private boolean withoutPersonas;
    private RiskRating riskRating;
    private InvestmentRegion investmentRegion;
    private EsgClassification esgClassification;
    private LiquidityProfile liquidityProfile;
    private InvestmentStrategy investmentStrategy;
    private Currency currency;
    private Collection<Long> portfolioIds;
    private boolean fetchAssetAllocations = false;
    /**
     * No initializer, so it starts false like fetchAssetAllocations.
     */
    private boolean fetchPersonas;

    public Optional<String> getExactName() {
        return Optional.ofNullable(exactName);
    }

    public void setExactName(String exactName) {
        this.exactName = exactName;
    }

    public boolean isWithoutPersonas() {
        return withoutPersonas;
    }

    public void setWithoutPersonas(boolean withoutPersonas) {
        this.withoutPersonas = withoutPersonas;
    }

    public Optional<Long> getPersonaId() {
        return Optional.ofNullable(personaId);
    }

    public void setPersonaId(Long personaId) {
        this.personaId = personaId;
    }

    public boolean isFetchPersonas() {
        return fetchPersonas;
    }

    public void setFetchPersonas(boolean fetchPersonas) {
        this.fetchPersonas = fetchPersonas;
    }

    public Optional<PortfolioType> getType() {
        return Optional.ofNullable(type);
    }

    public void setType(PortfolioType type) {
        this.type = type;
    }

    public Optional<RiskRating> getRiskRating() {
        return Optional.ofNullable(riskRating);
    }

    public void setRiskRating(RiskRating riskRating) {
        this.riskRating = riskRating;
    }

    public Optional<InvestmentRegion> getInvestmentRegion() {
        return Optional.ofNullable(investmentRegion);
    }

    public void setInvestmentRegion(InvestmentRegion investmentRegion) {
        this.investmentRegion = investmentRegion;
    }

    public Optional<EsgClassification> getEsgClassification() {
        return Optional.ofNullable(esgClassification);
    }

    public void setEsgClassification(EsgClassification esgClassification) {
        this.esgClassification = esgClassification;
    }

    public Optional<LiquidityProfile> getLiquidityProfile() {
        return Optional.ofNullable(liquidityProfile);
    }

    public void setLiquidityProfile(LiquidityProfile liquidityProfile) {
        this.liquidityProfile = liquidityProfile;
    }

    public Optional<InvestmentStrategy> getInvestmentStrategy() {
        return Optional.ofNullable(investmentStrategy);
    }

    public void setInvestmentStrategy(InvestmentStrategy investmentStrategy) {
        this.investmentStrategy = investmentStrategy;
    }

    public Optional<Currency> getCurrency() {
        return Optional.ofNullable(currency);
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public Optional<Collection<Long>> getPortfolioIds() {
        // An empty collection gives Optional.of(empty), not Optional.empty(), unlike
        // CashflowSearch.getProjectionIds.
        return Optional.ofNullable(portfolioIds);
    }

    public void setPortfolioIds(Collection<Long> portfolioIds) {
        // Stored by reference, not copied, so later changes to the caller's collection show
        // through this getter, and null clears the filter.
        this.portfolioIds = portfolioIds;
    }

    public boolean isFetchAssetAllocations() {
        return fetchAssetAllocations;
    }

    public void setFetchAssetAllocations(boolean fetchAssetAllocations) {
        this.fetchAssetAllocations = fetchAssetAllocations;
    }

}
