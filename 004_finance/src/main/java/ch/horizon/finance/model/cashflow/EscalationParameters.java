package ch.horizon.finance.model.cashflow;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.math.BigDecimal;

/**
 * Parameters that control how an amount grows over time.
 */
@Embeddable
public class EscalationParameters {

	/**
	 * With both defaults, a new instance is neither inflation-linked nor growing.
	 */
	@Column(name = "is_inflation_linked")
	private boolean inflationLinked = false;

	/**
	 * Precision 5 with scale 4 leaves one digit before the decimal point, so 2.5 % is stored as
	 * 0.0250. Values of 10 or more do not fit the column.
	 */
	@Column(name = "growth_rate", precision = 5, scale = 4)
	private BigDecimal growthRate = BigDecimal.ZERO;

	/**
	 * Returns whether amounts are increased by inflation.
	 *
	 * @return {@code true} when inflation-linked escalation is active
	 */
	public boolean isInflationLinked() {
		return inflationLinked;
	}

	/**
	 * Sets whether amounts are increased by inflation.
	 *
	 * @param inflationLinked {@code true} to use inflation escalation
	 */
	public void setInflationLinked(boolean inflationLinked) {
		this.inflationLinked = inflationLinked;
	}

	/**
	 * Returns the fixed growth rate as a decimal fraction.
	 *
	 * @return growth rate
	 */
	public BigDecimal getGrowthRate() {
		return growthRate;
	}

	/**
	 * Sets the fixed growth rate as a decimal fraction.
	 *
	 * @param growthRate growth rate
	 */
	public void setGrowthRate(BigDecimal growthRate) {
		this.growthRate = growthRate;
	}
}
