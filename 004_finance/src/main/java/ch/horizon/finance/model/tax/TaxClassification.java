package ch.horizon.finance.model.tax;

/**
 * Tax classification for assets and tax rules.
 * Determines which rules apply for tax calculations.
 */
public enum TaxClassification {
	
	/** Tax-exempt, e.g. cash balance. */
	TAX_EXEMPT,
	
	/** Private assets, income tax applies. */
	PRIVATE_ASSETS,

	/** Qualified pension plan in Switzerland, Einkaufssumme/Kapitaleinzahlung tax ("Kapitalauszahlungssteuer") applies. */
	QUALIFIED_PENSION_PLAN,

	/** Qualified pension plan 3a in Switzerland, Einkaufssumme/Kapitaleinzahlung tax ("Kapitalauszahlungssteuer") applies. */
	QUALIFIED_PENSION_PLAN_3A;

	public static final String I18N_PREFIX = "taxclassification.";

	/**
	 * Only the two pension classifications return true. A new constant is treated as not subject
	 * to this tax unless it is added here.
	 */
	public boolean isSubjectToCapitalWithdrawalTax() {
		return this == QUALIFIED_PENSION_PLAN || this == QUALIFIED_PENSION_PLAN_3A;
	}
}
