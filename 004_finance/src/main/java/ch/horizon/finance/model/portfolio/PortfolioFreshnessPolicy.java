/*
 * Decides whether a portfolio valuation is too old from the portfolio type alone. maxAgeDays gives
 * each type's limit, and isStale compares the valuation date with a cutoff counted back from
 * today. Pension funds use a calendar-year cutoff, so in that branch the 365-day constant only
 * describes the limit.
 */
package ch.horizon.finance.model.portfolio;

import java.time.LocalDate;

/**
 * Centralises the staleness thresholds for portfolio valuations.
 * <ul>
 *   <li>{@link PortfolioType#PENSION_3A} / {@link PortfolioType#VESTED_BENEFITS} — 90 days.</li>
 *   <li>{@link PortfolioType#PENSION_FUND} — one year.</li>
 *   <li>Everything else — 31 days.</li>
 * </ul>
 */
public final class PortfolioFreshnessPolicy {

	private static final int LIQUID_MAX_AGE_DAYS = 31;
	private static final int PENSION_MAX_AGE_DAYS = 90;
	private static final int PENSION_FUND_MAX_AGE_DAYS = 365;

	/**
	 * Private so the class is used only through its static methods.
	 */
	private PortfolioFreshnessPolicy() {
	}

	/**
	 * Uses reference comparisons, so a null type falls through to the 31-day limit without
	 * throwing.
	 */
	public static int maxAgeDays(PortfolioType type) {
		if (type == PortfolioType.PENSION_FUND) {
			return PENSION_FUND_MAX_AGE_DAYS;
		}
		if (type == PortfolioType.PENSION_3A || type == PortfolioType.VESTED_BENEFITS) {
			return PENSION_MAX_AGE_DAYS;
		}
		return LIQUID_MAX_AGE_DAYS;
	}

	public static boolean isStale(PortfolioType type, LocalDate valuationDate, LocalDate today) {
		// A missing valuation date is treated as fresh. today is only read after this check, so
		// with a non-null date a null today throws.
		if (valuationDate == null) {
			return false;
		}
		if (type == PortfolioType.PENSION_FUND) {
			// A calendar year back can span 365 or 366 days. isBefore is strict, so a valuation
			// exactly one year old is not stale.
			return valuationDate.isBefore(today.minusYears(1));
		}
		// For PENSION_3A the cutoff is today minus 90 days: a valuation 90 days old is still
		// fresh, and one 91 days old is stale.
		return valuationDate.isBefore(today.minusDays(maxAgeDays(type)));
	}
}
