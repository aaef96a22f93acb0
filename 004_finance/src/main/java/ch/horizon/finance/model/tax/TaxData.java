/*
 * Embeddable value holding a canton, cantonal and municipal tax multipliers, location identifiers
 * and a confession type. A new instance starts with canton ZH and both multipliers at 100.0000.
 * validationFindings collects soft findings without blocking anything, and validate reduces them
 * to distinct legacy message strings. It has no persistent identity of its own: its columns live
 * in the table of each owner that embeds it.
 */
package ch.horizon.finance.model.tax;

import ch.horizon.core.model.Canton;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Tax-related attributes for a persona.
 * Embedded in Persona and TaxContext entities.
 */
@Embeddable
public class TaxData {

	/**
	 * 100.0000 serves two purposes: it is the starting value of both multipliers, and it is the
	 * one shared value that does not raise the identical-multipliers finding.
	 */
	private static final BigDecimal DEFAULT_MULTIPLIER = new BigDecimal("100.0000");
	/**
	 * Both bounds are inclusive of plausible values: exactly 30 or exactly 250 produces no range
	 * finding.
	 */
	private static final BigDecimal MIN_PLAUSIBLE_MULTIPLIER = new BigDecimal("30.0000");
	private static final BigDecimal MAX_PLAUSIBLE_MULTIPLIER = new BigDecimal("250.0000");

	/**
	 * The canton is stored by enum name, and the no-arg constructor leaves it at ZH.
	 */
	@Enumerated(EnumType.STRING)
	private Canton canton = Canton.ZH;

	/**
	 * Precision 10 with scale 4 leaves 6 digits before the decimal point.
	 */
	@Column(name = "tax_multiplier_canton", precision = 10, scale = 4)
	private BigDecimal taxMultiplierCanton = DEFAULT_MULTIPLIER;

	@Column(name = "tax_multiplier_municipality", precision = 10, scale = 4)
	private BigDecimal taxMultiplierMunicipality = DEFAULT_MULTIPLIER;

	@Column(name = "zip_code")
	private String zipCode;

	@Column(name = "bfs_number")
	private Integer bfsNumber;

	@Column(name = "confession_type")
	private String confessionType;

	public TaxData() {
	}

	/**
	 * There are no null checks here. A null multiplier later makes validationFindings skip every
	 * multiplier check, including those for the other, non-null multiplier.
	 */
	public TaxData(Canton canton, BigDecimal multiplierCanton, BigDecimal multiplierMunicipality) {
		this.canton = canton;
		this.taxMultiplierCanton = multiplierCanton;
		this.taxMultiplierMunicipality = multiplierMunicipality;
	}

	public Canton getCanton() {
		return canton;
	}

	public void setCanton(Canton canton) {
		this.canton = canton;
	}

	public BigDecimal getTaxMultiplierCanton() {
		return taxMultiplierCanton;
	}

	public void setTaxMultiplierCanton(BigDecimal taxMultiplierCanton) {
		this.taxMultiplierCanton = taxMultiplierCanton;
	}

	public BigDecimal getTaxMultiplierMunicipality() {
		return taxMultiplierMunicipality;
	}

	public void setTaxMultiplierMunicipality(BigDecimal taxMultiplierMunicipality) {
		this.taxMultiplierMunicipality = taxMultiplierMunicipality;
	}

	public String getZipCode() {
		return zipCode;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	public Integer getBfsNumber() {
		return bfsNumber;
	}

	public void setBfsNumber(Integer bfsNumber) {
		this.bfsNumber = bfsNumber;
	}

	public String getConfessionType() {
		return confessionType;
	}

	public void setConfessionType(String confessionType) {
		this.confessionType = confessionType;
	}

	/**
	 * Soft plausibility checks for UI/completeness support.
	 * These checks do not block saving but help the user complete tax input.
	 */
	public List<String> validate() {
		// distinct merges findings with the same text. For example, canton 20 and municipality 300
		// each fail the range check, giving two findings but one message.
		return validationFindings().stream()
				.map(TaxDataFinding::legacyMessage)
				.distinct()
				.toList();
	}

	public List<TaxDataFinding> validationFindings() {
		List<TaxDataFinding> findings = new ArrayList<>();

		// Multiplier checks run only when both multipliers are set. If either one is null, there
		// are no findings for either.
		if (taxMultiplierCanton != null && taxMultiplierMunicipality != null) {
			addMultiplierFindings(findings, "taxMultiplierCanton", taxMultiplierCanton);
			addMultiplierFindings(findings, "taxMultiplierMunicipality", taxMultiplierMunicipality);

			// compareTo ignores scale, so 100 and 100.0000 count as equal. Both at 120.0000
			// produce this finding; both at 100 do not.
			if (taxMultiplierCanton.compareTo(taxMultiplierMunicipality) == 0
					&& taxMultiplierCanton.compareTo(DEFAULT_MULTIPLIER) != 0) {
				findings.add(new TaxDataFinding(
						"taxMultiplierMunicipality",
						"persona.validation.tax-identical",
						"persona.validation.tax-identical.fix",
						"Kanton- und Gemeindemultiplikator sind identisch, obwohl dies ungewöhnlich ist."
				));
			}
		}

		if (canton == null) {
			findings.add(new TaxDataFinding(
					"canton",
					"persona.validation.tax-canton",
					"persona.validation.tax-canton.fix",
					"Kanton fehlt im Steuerkontext."
			));
		}

		// This check runs only when a canton is set. A blank ZIP counts as missing, and either a
		// ZIP code or a BFS number is enough to avoid the finding.
		if (canton != null && (zipCode == null || zipCode.isBlank()) && bfsNumber == null) {
			findings.add(new TaxDataFinding(
					"zipCode",
					"persona.validation.tax-location",
					"persona.validation.tax-location.fix",
					"PLZ oder BFS-Nummer fehlen; Gemeindesteuer bleibt damit nur näherungsweise bestimmbar."
			));
		}

		// The caller receives an unmodifiable copy.
		return List.copyOf(findings);
	}

	private void addMultiplierFindings(List<TaxDataFinding> findings, String field, BigDecimal value) {
		// A value of zero or below also falls under 30, so it gets both the positive finding and
		// the range finding. For example, 0 yields two findings for its field.
		if (value.signum() <= 0) {
			findings.add(new TaxDataFinding(
					field,
					"persona.validation.tax-positive",
					"persona.validation.tax-positive.fix",
					"Steuermultiplikatoren sollten positiv sein."
			));
		}

		if ((value.compareTo(MIN_PLAUSIBLE_MULTIPLIER) < 0)
				|| (value.compareTo(MAX_PLAUSIBLE_MULTIPLIER) > 0)) {
			findings.add(new TaxDataFinding(
					field,
					"persona.validation.tax-plausible",
					"persona.validation.tax-plausible.fix",
					"Steuermultiplikatoren liegen ausserhalb eines plausiblen Schweizer Bereichs."
			));
		}
	}
}
