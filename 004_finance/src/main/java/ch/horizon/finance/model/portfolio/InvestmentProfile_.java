/*
 * Static JPA metamodel for the InvestmentProfile embeddable. Unlike the entity metamodels, class_
 * is an EmbeddableType and there is no base metamodel to extend. Criteria paths reach these
 * attributes through the owning entity's embedded attribute first, for example by getting
 * investmentProfile and then riskRating. The string constants must match the field names in
 * InvestmentProfile.
 */
package ch.horizon.finance.model.portfolio;

import ch.horizon.finance.model.market.EsgClassification;
import ch.horizon.finance.model.market.InvestmentRegion;
import ch.horizon.finance.model.market.InvestmentStrategy;
import ch.horizon.finance.model.market.LiquidityProfile;
import ch.horizon.finance.model.market.RiskRating;

import jakarta.persistence.metamodel.EmbeddableType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(InvestmentProfile.class)
public abstract class InvestmentProfile_ {

	public static final String RISK_RATING = "riskRating";
	public static final String INVESTMENT_REGION = "investmentRegion";
	public static final String ESG_CLASSIFICATION = "esgClassification";
	public static final String INVESTMENT_STRATEGY = "investmentStrategy";
	public static final String LIQUIDITY_PROFILE = "liquidityProfile";

	public static volatile EmbeddableType<InvestmentProfile> class_;

	public static volatile SingularAttribute<InvestmentProfile, RiskRating> riskRating;
	public static volatile SingularAttribute<InvestmentProfile, InvestmentRegion> investmentRegion;
	public static volatile SingularAttribute<InvestmentProfile, EsgClassification> esgClassification;
	public static volatile SingularAttribute<InvestmentProfile, InvestmentStrategy> investmentStrategy;
	public static volatile SingularAttribute<InvestmentProfile, LiquidityProfile> liquidityProfile;

}
