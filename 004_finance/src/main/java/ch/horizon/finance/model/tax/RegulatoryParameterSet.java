/*
 * JPA entity that groups scalar regulatory values and tax tariffs under one jurisdiction code and
 * year, with a lifecycle status and a validity window. Both child lists are mapped by the
 * parameterSet field on the child, so the child side owns the foreign key: a child added to a list
 * must also have its parameterSet set, or its non-null join column cannot be written. Cascade ALL
 * with orphan removal means saving or deleting a set does the same to its children, and removing
 * an element from a list deletes that child row.
 */
package ch.horizon.finance.model.tax;

import ch.horizon.core.data.base.model.BaseEntityAudit;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Index;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Versioned parameter set for regulatory annual values and tariff tables.
 * Can be shared per year and jurisdiction across financial entries.
 */
@Getter
@Setter
@Entity
@Table(
		name = "finance_regulatory_parameter_set",
		indexes = {
				@Index(name = "idx_fin_reg_set_lookup",
						columnList = "jurisdiction_code, parameter_year, status, valid_from, valid_to")
		}
)
public class RegulatoryParameterSet extends BaseEntityAudit {

	@NotBlank
	@Column(name = "jurisdiction_code", nullable = false, length = 16)
	private String jurisdictionCode;

	// The Java field is year, but the column is parameter_year; criteria queries and the lookup
	// index refer to these two different names.
	@NotNull
	@Column(name = "parameter_year", nullable = false)
	private Integer year;

	@NotBlank
	@Column(nullable = false, length = 255)
	private String name;

	@Column(length = 500)
	private String source;

	// New sets start as DRAFT. The enum is stored by name, so renaming a constant leaves existing
	// rows unreadable.
	@NotNull
	@Enumerated(EnumType.STRING)
	@Column(nullable = false, length = 32)
	private RegulatoryParameterSetStatus status = RegulatoryParameterSetStatus.DRAFT;

	@NotNull
	@Column(name = "valid_from", nullable = false)
	private LocalDate validFrom;

	@Column(name = "valid_to")
	private LocalDate validTo;

	// Both collections start as empty lists, so callers can add to them without a null check.
	@OneToMany(mappedBy = "parameterSet", cascade = CascadeType.ALL, orphanRemoval = true)
	private List<RegulatoryParameterValue> values = new ArrayList<>();

	@OneToMany(mappedBy = "parameterSet", cascade = CascadeType.ALL, orphanRemoval = true)
	private List<TaxTariff> tariffs = new ArrayList<>();

	// Fields are joined with single spaces without null checks, so a missing value shows up as the
	// text "null".
	public String getLabel() {
		return jurisdictionCode + " " + year + " " + name;
	}
}
