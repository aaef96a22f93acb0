/*
 * Embeddable set of withdrawal and liquidation settings: two ages and two decimal amounts, all
 * nullable wrapper types, so null means the value is not set. merge layers one instance over
 * another into a fresh object and changes neither input. This lets a base setting be combined with
 * sparse overrides. Portfolio keeps one instance and replaces null with an empty one.
 */
package ch.horizon.finance.model.portfolio;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.math.BigDecimal;

@Embeddable
public class LiquidationParameters {

	@Column(name = "earliest_withdrawal_age")
	private Integer earliestWithdrawalAge;

	@Column(name = "planned_liquidation_age")
	private Integer plannedLiquidationAge;

	@Column(name = "liquidation_fee")
	private BigDecimal liquidationFee;

	@Column(name = "conversion_rate")
	private BigDecimal conversionRate;

	/** JPA requires a no-arg constructor. */
	public LiquidationParameters() {
	}

	/**
	 * Stores the given values as they are, with no range or null checks.
	 */
	public LiquidationParameters(Integer earliestWithdrawalAge,
			Integer plannedLiquidationAge,
			BigDecimal liquidationFee,
			BigDecimal conversionRate) {
		this.earliestWithdrawalAge = earliestWithdrawalAge;
		this.plannedLiquidationAge = plannedLiquidationAge;
		this.liquidationFee = liquidationFee;
		this.conversionRate = conversionRate;
	}

	/**
	 * Merges these values with the given overrides into a new instance.
	 * Override values take precedence when non-null.
	 */
	public LiquidationParameters merge(LiquidationParameters override) {
		// With no override, the result is a new copy of this instance, so callers may modify it
		// without touching the original.
		if (override == null) {
			return new LiquidationParameters(earliestWithdrawalAge, plannedLiquidationAge,
					liquidationFee, conversionRate);
		}
		// Each field is chosen on its own. For example, a base of (60, 65, 0.01, null) merged with
		// an override of (null, 62, null, 0.05) gives (60, 62, 0.01, 0.05). A null in both places
		// stays null.
		return new LiquidationParameters(
				override.getEarliestWithdrawalAge() != null ? override.getEarliestWithdrawalAge() : earliestWithdrawalAge,
				override.getPlannedLiquidationAge() != null ? override.getPlannedLiquidationAge() : plannedLiquidationAge,
				override.getLiquidationFee() != null ? override.getLiquidationFee() : liquidationFee,
				override.getConversionRate() != null ? override.getConversionRate() : conversionRate);
	}

	public Integer getEarliestWithdrawalAge() {
		return earliestWithdrawalAge;
	}

	public void setEarliestWithdrawalAge(Integer earliestWithdrawalAge) {
		this.earliestWithdrawalAge = earliestWithdrawalAge;
	}

	public Integer getPlannedLiquidationAge() {
		return plannedLiquidationAge;
	}

	public void setPlannedLiquidationAge(Integer plannedLiquidationAge) {
		this.plannedLiquidationAge = plannedLiquidationAge;
	}

	public BigDecimal getLiquidationFee() {
		return liquidationFee;
	}

	public void setLiquidationFee(BigDecimal liquidationFee) {
		this.liquidationFee = liquidationFee;
	}

	public BigDecimal getConversionRate() {
		return conversionRate;
	}

	public void setConversionRate(BigDecimal conversionRate) {
		this.conversionRate = conversionRate;
	}
}
