package ch.horizon.finance.model.cashflow;

import ch.horizon.core.data.base.model.BaseEntityAuditSecurity_;
import ch.horizon.finance.model.pension.PensionFundConfiguration;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * Canonical static metamodel for {@link EmploymentIncome}.
 */
@StaticMetamodel(EmploymentIncome.class)
public abstract class EmploymentIncome_ extends BaseEntityAuditSecurity_ {

	/**
	 * Attribute name for {@link #definition}.
	 */
	public static final String DEFINITION = "definition";

	/**
	 * Attribute name for {@link #category}.
	 */
	public static final String CATEGORY = "category";

	/**
	 * Attribute name for {@link #pensionFundConfiguration}.
	 */
	public static final String PENSION_FUND_CONFIGURATION = "pensionFundConfiguration";

	/**
	 * Attribute name for {@link #netIncome}.
	 */
	public static final String NET_INCOME = "netIncome";

	/**
	 * The JPA provider fills these static fields when the persistence unit starts, so they are
	 * null before that. Each one must keep the same name and type as the field it mirrors in
	 * EmploymentIncome.
	 */
	public static volatile EntityType<EmploymentIncome> class_;
	public static volatile SingularAttribute<EmploymentIncome, CashflowDefinition> definition;
	public static volatile SingularAttribute<EmploymentIncome, StreamCategory> category;
	public static volatile SingularAttribute<EmploymentIncome, PensionFundConfiguration> pensionFundConfiguration;
	/**
	 * The type is the Boolean wrapper because metamodel generics cannot take the primitive type.
	 */
	public static volatile SingularAttribute<EmploymentIncome, Boolean> netIncome;
}
