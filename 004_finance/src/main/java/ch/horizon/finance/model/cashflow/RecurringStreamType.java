package ch.horizon.finance.model.cashflow;

/**
 * Direction of a {@link RecurringStream}.
 * <p>
 * Translation keys for this enum must use {@link #I18N_PREFIX} and enum names
 * must match translation keys below this prefix.
 */
public enum RecurringStreamType {

	/**
	 * Recurring inflow.
	 */
	INCOME,

	/**
	 * Recurring outflow.
	 */
	EXPENSE;

	/**
	 * Translation key prefix.
	 */
	public static final String I18N_PREFIX = "recurringstreamtype.";
}
