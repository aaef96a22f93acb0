package ch.horizon.finance.model.cashflow;

import ch.horizon.core.data.base.model.BaseEntityAuditSecurity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * Canonical static metamodel for {@link RecurringStream}.
 */
@StaticMetamodel(RecurringStream.class)
public abstract class RecurringStream_ extends BaseEntityAuditSecurity_ {

	/**
	 * Attribute name for {@link #definition}.
	 */
	public static final String DEFINITION = "definition";

	/**
	 * Attribute name for {@link #type}.
	 */
	public static final String TYPE = "type";

	/**
	 * Attribute name for {@link #category}.
	 */
	public static final String CATEGORY = "category";

	/**
	 * Attribute name for {@link #netIncome}.
	 */
	public static final String NET_INCOME = "netIncome";

	/**
	 * Attribute name for {@link #householdExpense}.
	 */
	public static final String HOUSEHOLD_EXPENSE = "householdExpense";

	/**
	 * The provider fills these fields when the persistence unit starts. Their names must match the
	 * RecurringStream fields, or criteria queries built from them fail.
	 */
	public static volatile EntityType<RecurringStream> class_;
	public static volatile SingularAttribute<RecurringStream, CashflowDefinition> definition;
	/**
	 * The attribute is typed by the enum, not String, even though the column holds the constant
	 * name.
	 */
	public static volatile SingularAttribute<RecurringStream, RecurringStreamType> type;
	public static volatile SingularAttribute<RecurringStream, StreamCategory> category;
	public static volatile SingularAttribute<RecurringStream, Boolean> netIncome;
	public static volatile SingularAttribute<RecurringStream, Boolean> householdExpense;
}
