package ch.horizon.finance.model.cashflow;

import jakarta.persistence.metamodel.EmbeddableType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.math.BigDecimal;

/**
 * Canonical static metamodel for {@link EscalationParameters}.
 */
@StaticMetamodel(EscalationParameters.class)
public abstract class EscalationParameters_ {

	/**
	 * Attribute name for {@link #inflationLinked}.
	 */
	public static final String INFLATION_LINKED = "inflationLinked";

	/**
	 * Attribute name for {@link #growthRate}.
	 */
	public static final String GROWTH_RATE = "growthRate";

	/**
	 * This is an EmbeddableType, not an EntityType, because the class is embedded in its owners'
	 * tables. The provider fills it at startup.
	 */
	public static volatile EmbeddableType<EscalationParameters> class_;
	public static volatile SingularAttribute<EscalationParameters, Boolean> inflationLinked;
	public static volatile SingularAttribute<EscalationParameters, BigDecimal> growthRate;
}
