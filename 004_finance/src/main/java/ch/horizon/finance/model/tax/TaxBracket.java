/*
 * JPA entity for one bracket row of a tax tariff, holding a threshold amount and a rate given in
 * percent. Brackets are placed within their tariff by sortOrder. The unique constraint stops two
 * brackets of the same tariff from sharing a position, and the matching index serves ordered reads
 * per tariff.
 */
package ch.horizon.finance.model.tax;

import ch.horizon.core.data.base.model.BaseEntityAudit;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;
import jakarta.validation.constraints.NotNull;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;

/**
 * Marginal tax bracket with effective rate on tax base in the bracket.
 * Progression is interpolated by the resolver between neighboring brackets.
 */
@Getter
@Setter
@Entity
@Table(
		name = "finance_tax_bracket",
		uniqueConstraints = {
				@UniqueConstraint(name = "uk_fin_tax_bracket_tariff_sort", columnNames = {"tariff_id", "sort_order"})
		},
		indexes = {
				@Index(name = "idx_fin_tax_bracket_tariff_sort", columnList = "tariff_id, sort_order")
		}
)
public class TaxBracket extends BaseEntityAudit {

	@NotNull
	@ManyToOne(fetch = FetchType.LAZY, optional = false)
	@JoinColumn(name = "tariff_id", nullable = false)
	private TaxTariff tariff;

	// This sets the bracket's position within its tariff. Each value must be unique per tariff, or
	// the flush fails on the unique constraint.
	@NotNull
	@Column(name = "sort_order", nullable = false)
	private Integer sortOrder;

	// Scale 2 stores amounts to two decimal places.
	@NotNull
	@Column(name = "threshold_amount", nullable = false, precision = 19, scale = 2)
	private BigDecimal thresholdAmount;

	// The value is a percentage, not a fraction: 11.5 means 11.5 percent. Precision 9 with scale 6
	// allows at most 999.999999.
	@NotNull
	@Column(name = "effective_rate_percent", nullable = false, precision = 9, scale = 6)
	private BigDecimal effectiveRatePercent;

	// For example, threshold 50000.00 with rate 2.500000 gives "50000.00 -> 2.500000%".
	public String getLabel() {
		return thresholdAmount + " -> " + effectiveRatePercent + "%";
	}
}
