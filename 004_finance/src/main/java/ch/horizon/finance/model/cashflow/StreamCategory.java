package ch.horizon.finance.model.cashflow;

import java.util.EnumSet;

/**
 * Semantic tax and transfer role of an {@link EmploymentIncome} or
 * {@link RecurringStream cash-flow stream}. The enum constants drive the
 * derivation of taxability, social-security subjection, tax
 * deductibility and essentiality:
 * <ul>
 *     <li>{@link #EMPLOYMENT_INCOME} — gross + taxable + social-security subject</li>
 *     <li>{@link #AHV_RENT} / {@link #BVG_RENT} / {@link #PRIVATE_RENT} —
 *         taxable + essential income</li>
 *     <li>{@link #OTHER} — generic recurring item, no automatic tax treatment</li>
 * </ul>
 * <p>
 * Translation keys for this enum must use {@link #I18N_PREFIX} and enum names
 * must match translation keys below this prefix.
 * </p>
 * <p>
 * No stream category is a BVG contribution.
 */
public enum StreamCategory {

	/** Gross employment income (salary). */
	EMPLOYMENT_INCOME(true, true, true, false),

	/** Rent from AHV/IV payouts — taxable. */
	AHV_RENT(false, true, false, false),

	/** Rent from BVG (occupational pension) — taxable. */
	BVG_RENT(false, true, false, false),

	/** Rent from a private annuity — taxable. */
	PRIVATE_RENT(false, true, false, false),

	/** Generic, no automatic tax treatment. */
	OTHER(false, false, false, false);

	/**
	 * Translation key prefix.
	 */
	public static final String I18N_PREFIX = "streamcategory.";

	/**
	 * Fixed per constant at construction and never changed afterwards.
	 */
	private final boolean grossIncome;
	private final boolean taxableIncome;
	private final boolean socialSecuritySubject;
	private final boolean taxDeductible;

	/**
	 * The arguments are positional: gross, taxable, social-security, deductible. Swapping two of
	 * them silently changes the tax treatment of every stream in that category.
	 */
	StreamCategory(boolean grossIncome, boolean taxableIncome, boolean socialSecuritySubject, boolean taxDeductible) {
		this.grossIncome = grossIncome;
		this.taxableIncome = taxableIncome;
		this.socialSecuritySubject = socialSecuritySubject;
		this.taxDeductible = taxDeductible;
	}

	/** Whether the inflow is treated as gross income. */
	public boolean isGrossIncome() {
		return grossIncome;
	}

	/** Whether the flow is subject to ordinary income tax. */
	public boolean isTaxableIncome() {
		return taxableIncome;
	}

	/** Whether the flow is subject to pillar-1 social contributions. */
	public boolean isSocialSecuritySubject() {
		return socialSecuritySubject;
	}

	/** Whether outflows are deducted from the taxable base. */
	public boolean isTaxDeductible() {
		return taxDeductible;
	}

	/** Always {@code false} for {@link StreamCategory}. */
	@SuppressWarnings("PMD.BooleanGetMethodName")
	public boolean isBvgContribution() {
		// Returns false for every constant, matching the class comment.
		return false;
	}

	/** Only the rent categories are essential. */
	public boolean isEssential() {
		return ESSENTIAL_CATEGORIES.contains(this);
	}

	/**
	 * This is declared after the constants, so it is still null while the constructors run and
	 * must not be used from them. isEssential works only once the class is fully initialised.
	 */
	private static final EnumSet<StreamCategory> ESSENTIAL_CATEGORIES = EnumSet.of(
			AHV_RENT,
			BVG_RENT,
			PRIVATE_RENT
	);
}
