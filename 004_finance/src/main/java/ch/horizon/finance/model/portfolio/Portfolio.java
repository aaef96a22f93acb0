/*
 * Persistent investment holding owned through the audited base entity. It owns its asset
 * allocation entries, which it cascades and removes as orphans, and it links to personas through a
 * join table. It embeds an investment profile and liquidation parameters; their getters replace a
 * null value with a new empty instance, so callers can read them without null checks. The tax
 * classification and partial-withdrawal eligibility both come from the stored classification and
 * the portfolio type. Several of these values have defaults that decide which fallback branch
 * runs.
 */
package ch.horizon.finance.model.portfolio;

import ch.horizon.core.data.base.model.BaseEntityAuditSecurity;
import ch.horizon.core.model.Currency;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.tax.TaxClassification;
import ch.horizon.user.model.User;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

@Entity
@Table(name = "finance_portfolio")
public class Portfolio extends BaseEntityAuditSecurity<User> {

	/**
	 * Must be non-blank when validated; getLabel returns this value.
	 */
	@NotBlank
	private String name;
	private String description;

	/**
	 * Validated as non-null, yet getTaxClassification and isEligibleForPartialWithdrawal also
	 * handle a null type without throwing.
	 */
	@Enumerated(EnumType.STRING)
	@NotNull
	private PortfolioType type;

	/**
	 * The entry's portfolio property holds the foreign key, so an entry added here is only linked
	 * if its portfolio is also set. Removing an entry from this set deletes its row.
	 */
	@OneToMany(mappedBy = "portfolio", cascade = CascadeType.ALL, orphanRemoval = true)
	private Set<AssetAllocationEntry> assetAllocations = new HashSet<>();

	/**
	 * This side owns the association through finance_portfolio_persona; changes to this set are
	 * written to the join table, and the set loads on first access.
	 */
	@ManyToMany(fetch = FetchType.LAZY)
	@JoinTable(name = "finance_portfolio_persona", joinColumns = @JoinColumn(name = "portfolio_id"), inverseJoinColumns = @JoinColumn(name = "persona_id"))
	private Set<Persona> personas = new HashSet<>();

	@Enumerated(EnumType.STRING)
	@NotNull
	private Currency currency;

	@Embedded
	private InvestmentProfile investmentProfile = new InvestmentProfile();

	/**
	 * The column holds up to 19 digits, 4 of them after the decimal point, so a rate such as
	 * 0.0075 fits exactly.
	 */
	@Column(precision = 19, scale = 4)
	private BigDecimal annualFeeRate;

	/**
	 * Starts as PRIVATE_ASSETS, so the type-based fallback in getTaxClassification applies only
	 * after an explicit null or a null loaded from the column.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "tax_classification")
	private TaxClassification taxClassification = TaxClassification.PRIVATE_ASSETS;

	@Column(name = "is_1e_plan")
	private boolean is1ePlan = false;

	/**
	 * Starts non-null, and setLiquidationParameters turns null into an empty instance, so the null
	 * check in the getter only covers a null loaded by the provider.
	 */
	@Embedded
	private LiquidationParameters liquidationParameters = new LiquidationParameters();

	/**
	 * Determines whether partial withdrawals are permitted for this portfolio.
	 * <ul>
	 *   <li>Pension 3a, vested benefits and pension fund portfolios are <strong>never</strong> eligible.</li>
	 *   <li>Portfolios classified as {@link TaxClassification#QUALIFIED_PENSION_PLAN} are
	 *       <strong>never</strong> eligible.</li>
	 *   <li>All other portfolios are eligible.</li>
	 * </ul>
	 *
	 * @param age       current age of the owning persona (currently unused)
	 * @param isRetired whether the owning persona is retired (currently unused)
	 * @return {@code true} if partial withdrawals are permitted for this portfolio
	 */
	public boolean isEligibleForPartialWithdrawal(int age, boolean isRetired) {
		// Reads the raw classification field rather than getTaxClassification, and ignores age and
		// isRetired. For example, a PENSION_FUND portfolio returns false whatever its
		// classification, while a null type with PRIVATE_ASSETS returns true.
		if (taxClassification == TaxClassification.QUALIFIED_PENSION_PLAN ||
				type == PortfolioType.PENSION_3A ||
				type == PortfolioType.VESTED_BENEFITS ||
				type == PortfolioType.PENSION_FUND) {
			return false;
		}
		return true;
	}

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

	public PortfolioType getType() {
		return type;
	}

	public void setType(PortfolioType type) {
		this.type = type;
	}

	public Set<AssetAllocationEntry> getAssetAllocations() {
		return assetAllocations;
	}

	public void setAssetAllocations(Set<AssetAllocationEntry> assetAllocations) {
		this.assetAllocations = assetAllocations;
	}

	public Set<Persona> getPersonas() {
		return personas;
	}

	public void setPersonas(Set<Persona> personas) {
		// Copies into a new set, so later changes to the caller's set do not reach this entity;
		// null becomes an empty set. setAssetAllocations, by contrast, keeps the given set itself.
		this.personas = personas == null ? new HashSet<>() : new HashSet<>(personas);
	}

	public InvestmentProfile getInvestmentProfile() {
		// Replaces a null profile, such as one loaded with all its columns null, by an empty one
		// that stays attached to this entity.
		if (this.investmentProfile == null) {
			this.investmentProfile = new InvestmentProfile();
		}
		return investmentProfile;
	}

	public void setInvestmentProfile(InvestmentProfile investmentProfile) {
		this.investmentProfile = investmentProfile;
	}

	public Currency getCurrency() {
		return currency;
	}

	public void setCurrency(Currency currency) {
		this.currency = currency;
	}

	public BigDecimal getAnnualFeeRate() {
		return annualFeeRate;
	}

	public void setAnnualFeeRate(BigDecimal annualFeeRate) {
		this.annualFeeRate = annualFeeRate;
	}

	public TaxClassification getTaxClassification() {
		// The explicit classification wins. Without one, the type's default applies, and with no
		// type either the result is PRIVATE_ASSETS. For example, a null classification on a
		// PENSION_3A portfolio returns whatever that type declares as its default.
		if (taxClassification != null) {
			return taxClassification;
		}
		return type != null ? type.getDefaultTaxClassification() : TaxClassification.PRIVATE_ASSETS;
	}

	public void setTaxClassification(TaxClassification taxClassification) {
		this.taxClassification = taxClassification;
	}

	public boolean is1ePlan() {
		return is1ePlan;
	}

	public void setIs1ePlan(boolean is1ePlan) {
		this.is1ePlan = is1ePlan;
	}

	public LiquidationParameters getLiquidationParameters() {
		// Same lazy replacement as for the investment profile, so this getter never returns null.
		if (liquidationParameters == null) {
			liquidationParameters = new LiquidationParameters();
		}
		return liquidationParameters;
	}

	public void setLiquidationParameters(LiquidationParameters liquidationParameters) {
		this.liquidationParameters = liquidationParameters != null ? liquidationParameters : new LiquidationParameters();
	}

	/**
	 * Returns the name, so the label is null until a name is set.
	 */
	public String getLabel() {
		return this.name;
	}
}
