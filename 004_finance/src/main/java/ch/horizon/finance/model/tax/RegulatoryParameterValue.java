/*
 * JPA entity holding one keyed decimal inside a regulatory parameter set. The unique constraint on
 * set and key allows each key at most once per set, so the database rejects a duplicate key when
 * it is flushed, rather than when it is added to the list.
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
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;

/**
 * Single scalar parameter value within a regulatory set.
 * E.g. capital withdrawal rate or 3a cap.
 */
@Getter
@Setter
@Entity
@Table(
		name = "finance_regulatory_parameter_value",
		uniqueConstraints = {
				@UniqueConstraint(
						name = "uk_fin_reg_value_set_key",
						columnNames = {"parameter_set_id", "parameter_key"}
				)
		},
		indexes = {
				@Index(name = "idx_fin_reg_value_set", columnList = "parameter_set_id")
		}
)
public class RegulatoryParameterValue extends BaseEntityAudit {

	// This is the owning side of the set's values list. It is lazy and non-optional, so every
	// value must have its set assigned before it is persisted.
	@NotNull
	@ManyToOne(fetch = FetchType.LAZY, optional = false)
	@JoinColumn(name = "parameter_set_id", nullable = false)
	private RegulatoryParameterSet parameterSet;

	@NotBlank
	@Column(name = "parameter_key", nullable = false, length = 128)
	private String parameterKey;

	// Precision 19 with scale 6 leaves 13 digits before the decimal point.
	@NotNull
	@Column(name = "parameter_value", nullable = false, precision = 19, scale = 6)
	private BigDecimal parameterValue;

	@Column(length = 500)
	private String description;

	// BigDecimal.toString may switch to exponent notation for very small values, which then
	// appears in the label.
	public String getLabel() {
		return parameterKey + "=" + parameterValue;
	}
}
