/*
 * Persists a named economic scenario in finance_scenario: its category, currency, base-case flag,
 * inflation and cash interest rates, debit interest rate, FX spread and a set of per-asset-class
 * return parameters. The scenario owns those parameters through a cascading one-to-many, so saving
 * or deleting a scenario also saves or deletes them. Taking a parameter out of the set deletes its
 * row. getLabel gives the name to the audited base entity and to ScenarioAssetParameter labels.
 */
package ch.horizon.finance.model.simulation;

import ch.horizon.core.data.base.model.BaseEntityAuditSecurity;
import ch.horizon.core.model.Currency;
import ch.horizon.user.model.User;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotBlank;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

@Entity
@Table(name = "finance_scenario")
public class Scenario extends BaseEntityAuditSecurity<User> {

    @NotBlank
    private String name;

    private String description;

    /**
     * Stored by constant name; defaults to OTHER.
     */
    @Enumerated(EnumType.STRING)
    private ScenarioCategory category = ScenarioCategory.OTHER;

    @Enumerated(EnumType.STRING)
    private Currency currency = Currency.CHF;

    /**
     * The column is is_base_case while the property is baseCase, which is the name the metamodel
     * constant BASE_CASE uses.
     */
    @Column(name = "is_base_case")
    private boolean baseCase = false;

    /**
     * Both rates start at zero, so a new scenario assumes no inflation and no cash interest until
     * they are set.
     */
    private BigDecimal globalInflationRate = BigDecimal.ZERO;

    private BigDecimal cashInterestRate = BigDecimal.ZERO;

    /** Annual interest rate on debit balances (overdraft interest). */
    @Column(name = "debit_interest_rate", precision = 19, scale = 4)
    private BigDecimal debitInterestRate = new BigDecimal("8.0000"); // Default 8%

    /**
     * FX spread as a fraction (e.g., 0.005 = 0.5%).
     */
    @Column(name = "fx_spread", precision = 5, scale = 4)
    private BigDecimal fxSpread = new BigDecimal("0.0050"); // Default 0.5%

    /**
     * Mapped by ScenarioAssetParameter.scenario, which holds the foreign key. Adding an element
     * here without setting its scenario leaves the link unset, and that field is NotNull.
     */
    @OneToMany(mappedBy = "scenario", cascade = CascadeType.ALL, orphanRemoval = true)
    private Set<ScenarioAssetParameter> assetParameters = new HashSet<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ScenarioCategory getCategory() {
        return category;
    }

    public void setCategory(ScenarioCategory category) {
        this.category = category;
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public boolean isBaseCase() {
        return baseCase;
    }

    public void setBaseCase(boolean baseCase) {
        this.baseCase = baseCase;
    }

    public BigDecimal getGlobalInflationRate() {
        return globalInflationRate;
    }

    public void setGlobalInflationRate(BigDecimal globalInflationRate) {
        this.globalInflationRate = globalInflationRate;
    }

    public BigDecimal getCashInterestRate() {
        return cashInterestRate;
    }

    public void setCashInterestRate(BigDecimal cashInterestRate) {
        this.cashInterestRate = cashInterestRate;
    }

    public BigDecimal getDebitInterestRate() {
        return debitInterestRate;
    }

    public void setDebitInterestRate(BigDecimal debitInterestRate) {
        this.debitInterestRate = debitInterestRate;
    }

    public BigDecimal getFxSpread() {
        return fxSpread;
    }

    public void setFxSpread(BigDecimal fxSpread) {
        this.fxSpread = fxSpread;
    }

    /**
     * Returns the live set, so changes made to it are persisted through the cascade.
     */
    public Set<ScenarioAssetParameter> getAssetParameters() {
        return assetParameters;
    }

    public void setAssetParameters(Set<ScenarioAssetParameter> assetParameters) {
        this.assetParameters = assetParameters;
    }

    @Override
    public String getLabel() {
        return name;
    }
}
