/*
 * Embeddable value with five optional classification enums for a portfolio. Each enum is stored by
 * constant name in its own column of the owning table. No field has a default, so every getter
 * returns null until its setter runs. Portfolio embeds one instance and replaces a null one with a
 * new empty instance on read.
 */
package ch.horizon.finance.model.portfolio;

import ch.horizon.finance.model.market.EsgClassification;
import ch.horizon.finance.model.market.InvestmentRegion;
import ch.horizon.finance.model.market.InvestmentStrategy;
import ch.horizon.finance.model.market.LiquidityProfile;
import ch.horizon.finance.model.market.RiskRating;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;

@Embeddable
public class InvestmentProfile {

	/**
	 * Because all five columns may be null, a provider may load the whole embeddable as null;
	 * callers going through Portfolio.getInvestmentProfile never see that null.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "risk_rating")
	private RiskRating riskRating;

	@Enumerated(EnumType.STRING)
	@Column(name = "investment_region")
	private InvestmentRegion investmentRegion;

	@Enumerated(EnumType.STRING)
	@Column(name = "esg_classification")
	private EsgClassification esgClassification;

	@Enumerated(EnumType.STRING)
	@Column(name = "investment_strategy")
	private InvestmentStrategy investmentStrategy;

	@Enumerated(EnumType.STRING)
	@Column(name = "liquidity_profile")
	private LiquidityProfile liquidityProfile;

	public RiskRating getRiskRating() {
		return riskRating;
	}

	public void setRiskRating(RiskRating riskRating) {
		this.riskRating = riskRating;
	}

	public InvestmentRegion getInvestmentRegion() {
		return investmentRegion;
	}

	public void setInvestmentRegion(InvestmentRegion investmentRegion) {
		this.investmentRegion = investmentRegion;
	}

	public EsgClassification getEsgClassification() {
		return esgClassification;
	}

	public void setEsgClassification(EsgClassification esgClassification) {
		this.esgClassification = esgClassification;
	}

	public InvestmentStrategy getInvestmentStrategy() {
		return investmentStrategy;
	}

	public void setInvestmentStrategy(InvestmentStrategy investmentStrategy) {
		this.investmentStrategy = investmentStrategy;
	}

	public LiquidityProfile getLiquidityProfile() {
		return liquidityProfile;
	}

	public void setLiquidityProfile(LiquidityProfile liquidityProfile) {
		this.liquidityProfile = liquidityProfile;
	}
}
