/*
 * Persists one property in finance_real_estate with its market value, imputed rent and its
 * escalation rule, maintenance cost rate, mortgage figures and purchase details, optionally linked
 * to an owning Persona. Most numeric fields start at zero, and the escalation rule starts as
 * inflation-linked with zero extra growth. Purchase price and purchase date have no default. The
 * escalation setter falls back to that same default rule when given null, and getLabel passes the
 * name to the audited base entity.
 */
package ch.horizon.finance.model.property;

import ch.horizon.core.data.base.model.BaseEntityAuditSecurity;
import ch.horizon.core.model.Currency;
import ch.horizon.finance.model.cashflow.EscalationParameters;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.user.model.User;

import jakarta.persistence.AttributeOverride;
import jakarta.persistence.AttributeOverrides;
import jakarta.persistence.Column;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.math.BigDecimal;
import java.time.LocalDate;

/**
 * Represents a property (real estate). It stores both monetary values (market
 * value, rental income) and mortgage-related parameters.
 */

@Entity
@Table(name = "finance_real_estate")
public class RealEstate extends BaseEntityAuditSecurity<User> {

	/**
	 * Human-readable name of the property.
	 */

	@NotBlank
	private String name;

	/**
	 * Optional: no validation constraint, unlike name.
	 */
	private String description;

	/**
	 * Stored by constant name; defaults to CHF.
	 */
	@NotNull
	@Enumerated(EnumType.STRING)
	private Currency currency = Currency.CHF;

	/**
	 * Validated as non-null and starts at zero, so a new property has a value before one is set.
	 */
	@NotNull
	private BigDecimal marketValue = BigDecimal.ZERO;

	private BigDecimal imputedRentalValue = BigDecimal.ZERO;

	/**
	 * The overrides map the embeddable's inflationLinked and growthRate to rent_inflation_linked
	 * and rent_growth_rate in this table.
	 */
	@Embedded
	@AttributeOverrides({
			@AttributeOverride(name = "inflationLinked", column = @Column(name = "rent_inflation_linked")),
			@AttributeOverride(name = "growthRate", column = @Column(name = "rent_growth_rate"))
	})
	private EscalationParameters imputedRentalEscalation = createDefaultEscalation();

	/**
	 * Builds an inflation-linked rule with zero growth; the field initialiser and the setter both
	 * call it, so both paths yield the same default.
	 */
	private EscalationParameters createDefaultEscalation() {
		EscalationParameters ep = new EscalationParameters();
		ep.setInflationLinked(true);
		ep.setGrowthRate(BigDecimal.ZERO);
		return ep;
	}

	/**
	 * BigDecimal.valueOf(1.0) gives the value 1.0 with scale 1.
	 */
	private BigDecimal maintenanceCostRate = BigDecimal.valueOf(1.0);

	/**
	 * Loaded lazily through owner_id; with no NotNull, a property can exist without an owner.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "owner_id")
	private Persona owner;

	private BigDecimal mortgageAmount = BigDecimal.ZERO;

	private BigDecimal mortgageInterestRate = BigDecimal.ZERO;

	private BigDecimal amortizationRate = BigDecimal.ZERO;

	/**
	 * Precision 5, scale 2 admits values up to 999.99; the default is 5.00.
	 */
	@Column(name = "stress_interest_rate", precision = 5, scale = 2)
	private BigDecimal stressInterestRate = new BigDecimal("5.00");

	/**
	 * Unlike the other amounts, this starts null, so readers must handle a missing purchase price.
	 */
	@Column(name = "purchase_price")
	private BigDecimal purchasePrice;

	@Column(name = "purchase_date")
	private LocalDate purchaseDate;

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

	public Currency getCurrency() {
		return currency;
	}

	public void setCurrency(Currency currency) {
		this.currency = currency;
	}

	public BigDecimal getMarketValue() {
		return marketValue;
	}

	public void setMarketValue(BigDecimal marketValue) {
		this.marketValue = marketValue;
	}

	public BigDecimal getImputedRentalValue() {
		return imputedRentalValue;
	}

	public void setImputedRentalValue(BigDecimal imputedRentalValue) {
		this.imputedRentalValue = imputedRentalValue;
	}

	public EscalationParameters getImputedRentalEscalation() {
		return imputedRentalEscalation;
	}

	/**
	 * Null is replaced by a fresh default rule rather than stored.
	 */
	public void setImputedRentalEscalation(EscalationParameters escalation) {
		this.imputedRentalEscalation = escalation != null ? escalation : createDefaultEscalation();
	}

	public BigDecimal getMaintenanceCostRate() {
		return maintenanceCostRate;
	}

	public void setMaintenanceCostRate(BigDecimal maintenanceCostRate) {
		this.maintenanceCostRate = maintenanceCostRate;
	}

	public Persona getOwner() {
		return owner;
	}

	public void setOwner(Persona owner) {
		this.owner = owner;
	}

	public BigDecimal getMortgageAmount() {
		return mortgageAmount;
	}

	public void setMortgageAmount(BigDecimal mortgageAmount) {
		this.mortgageAmount = mortgageAmount;
	}

	public BigDecimal getMortgageInterestRate() {
		return mortgageInterestRate;
	}

	public void setMortgageInterestRate(BigDecimal mortgageInterestRate) {
		this.mortgageInterestRate = mortgageInterestRate;
	}

	public BigDecimal getAmortizationRate() {
		return amortizationRate;
	}

	public void setAmortizationRate(BigDecimal amortizationRate) {
		this.amortizationRate = amortizationRate;
	}

	public BigDecimal getStressInterestRate() {
		return stressInterestRate;
	}

	public void setStressInterestRate(BigDecimal stressInterestRate) {
		this.stressInterestRate = stressInterestRate;
	}

	public BigDecimal getPurchasePrice() {
		return purchasePrice;
	}

	public void setPurchasePrice(BigDecimal purchasePrice) {
		this.purchasePrice = purchasePrice;
	}

	public LocalDate getPurchaseDate() {
		return purchaseDate;
	}

	public void setPurchaseDate(LocalDate purchaseDate) {
		this.purchaseDate = purchaseDate;
	}

	@Override
	public String getLabel() {
		return name;
	}
}
