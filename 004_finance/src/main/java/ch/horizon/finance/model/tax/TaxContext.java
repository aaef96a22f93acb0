package ch.horizon.finance.model.tax;

import ch.horizon.core.data.base.model.BaseEntityAuditSecurity;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.user.model.User;

import jakarta.persistence.Column;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import java.time.LocalDate;

import lombok.Getter;
import lombok.Setter;

/**
 * Tax context for a persona, valid from a specific date.
 * Enables tracking of tax circumstances over time.
 * Multiple contexts can exist per persona with different validFrom dates.
 */
@Getter
@Setter
@Entity
@Table(name = "finance_tax_context")
public class TaxContext extends BaseEntityAuditSecurity<User> {

	/** The persona this tax context belongs to. */
	@NotNull
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "persona_id")
	private Persona persona;

	/** Date from which this tax context is valid. */
	@NotNull
	@Column(name = "valid_from")
	private LocalDate validFrom;

	/** Tax-related data for this context. */
	@Embedded
	private TaxData taxData = new TaxData();
	
	/**
	 * Builds the canton name followed by validFrom in parentheses. A missing canton or date
	 * becomes empty text, so an empty context yields " ()". The code expects taxData to be
	 * non-null; it is created on construction.
	 */
	public String getLabel() {
		return (taxData.getCanton() != null ? taxData.getCanton().name() : "")
				+ " (" + (validFrom != null ? validFrom.toString() : "") + ")";
	}
}
