/*
 * Persists the expected return, volatility and dividend yield of one asset class within one
 * Scenario, in finance_scenario_asset_parameter. Scenario and asset class together must be unique.
 * The three rates share precision 19 and scale 4, the limits that
 * ScenarioAssetParameterValidation.fitsPercentage checks.
 */
package ch.horizon.finance.model.simulation;

import ch.horizon.core.data.base.model.BaseEntityAuditSecurity;
import ch.horizon.finance.model.market.AssetClass;
import ch.horizon.user.model.User;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;
import jakarta.validation.constraints.NotNull;

import java.math.BigDecimal;

/**
 * The unique pair allows at most one row per asset class in each scenario.
 */
@Entity
@Table(name = "finance_scenario_asset_parameter", uniqueConstraints = @UniqueConstraint(columnNames = {"scenario_id", "asset_class"}))
public class ScenarioAssetParameter extends BaseEntityAuditSecurity<User> {

    // Owning side of Scenario.assetParameters; it holds scenario_id and is loaded lazily.
    @NotNull
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "scenario_id")
    private Scenario scenario;

    @NotNull
    @Enumerated(EnumType.STRING)
    @Column(name = "asset_class")
    private AssetClass assetClass;

    // Fifteen digits before the point and four after; all three rates start at zero.
    @Column(precision = 19, scale = 4)
    private BigDecimal expectedReturn = BigDecimal.ZERO;

    @Column(precision = 19, scale = 4)
    private BigDecimal volatility = BigDecimal.ZERO;

    @Column(name = "dividend_yield", precision = 19, scale = 4)
    private BigDecimal dividendYield = BigDecimal.ZERO;

    public Scenario getScenario() {
        return scenario;
    }

    public void setScenario(Scenario scenario) {
        this.scenario = scenario;
    }

    public AssetClass getAssetClass() {
        return assetClass;
    }

    public void setAssetClass(AssetClass assetClass) {
        this.assetClass = assetClass;
    }

    public BigDecimal getExpectedReturn() {
        return expectedReturn;
    }

    public void setExpectedReturn(BigDecimal expectedReturn) {
        this.expectedReturn = expectedReturn;
    }

    public BigDecimal getVolatility() {
        return volatility;
    }

    public void setVolatility(BigDecimal volatility) {
        this.volatility = volatility;
    }

    public BigDecimal getDividendYield() {
        return dividendYield;
    }

    public void setDividendYield(BigDecimal dividendYield) {
        this.dividendYield = dividendYield;
    }

    // Joins the scenario label and the asset class name with " - ", using ? for either when it is
    // missing; a scenario named Base with no asset class gives "Base - ?". Reading the label of a
    // lazily loaded scenario may load it from the database.
    @Override
    public String getLabel() {
        return String.format("%s - %s",
                scenario != null ? scenario.getLabel() : "?",
                assetClass != null ? assetClass.name() : "?");
    }
}
