package ch.horizon.finance.model.projection;

import ch.horizon.finance.model.strategy.WithdrawalStrategy;

import jakarta.persistence.metamodel.EmbeddableType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.math.BigDecimal;

@StaticMetamodel(WithdrawalStrategyParameters.class)
public abstract class WithdrawalStrategyParameters_ {

	/**
	 * Each constant equals the matching field name, so renaming a field there needs the same
	 * change here.
	 */
	public static final String STRATEGY = "strategy";
	public static final String TARGET_SWR_RATE = "targetSwrRate";
	public static final String MINIMUM_CASH_BUFFER = "minimumCashBuffer";
	public static final String INVEST_SURPLUS = "investSurplus";
	public static final String REBALANCING_TOLERANCE = "rebalancingTolerance";

	public static volatile EmbeddableType<WithdrawalStrategyParameters> class_;

	/**
	 * The persistence provider fills these volatile fields at startup; they are null before the
	 * metamodel is built.
	 */
	public static volatile SingularAttribute<WithdrawalStrategyParameters, WithdrawalStrategy> strategy;
	public static volatile SingularAttribute<WithdrawalStrategyParameters, BigDecimal> targetSwrRate;
	public static volatile SingularAttribute<WithdrawalStrategyParameters, BigDecimal> minimumCashBuffer;
	/**
	 * Typed Boolean because the primitive investSurplus field is boxed in the metamodel.
	 */
	public static volatile SingularAttribute<WithdrawalStrategyParameters, Boolean> investSurplus;
	public static volatile SingularAttribute<WithdrawalStrategyParameters, BigDecimal> rebalancingTolerance;
}
