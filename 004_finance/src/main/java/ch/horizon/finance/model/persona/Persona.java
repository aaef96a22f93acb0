package ch.horizon.finance.model.persona;

import ch.horizon.core.data.base.model.BaseEntityAuditSecurity;
import ch.horizon.core.model.Canton;
import ch.horizon.finance.dto.simulation.SwissRegulatoryParameters;
import ch.horizon.finance.model.pension.RetirementMode;
import ch.horizon.finance.model.tax.TaxData;
import ch.horizon.user.model.User;

import jakarta.persistence.AttributeOverride;
import jakarta.persistence.AttributeOverrides;
import jakarta.persistence.Column;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.Period;

/**
 * Personal data for a Projection simulation.
 * A persona is composed of personal identity and tax and legal residence.
 */
@Entity
@Table(name = "finance_persona")
public class Persona extends BaseEntityAuditSecurity<User> {

    /* Thresholds and contributions in CHF. */
    private static final BigDecimal TWENTY                              = BigDecimal.valueOf(20L); // Pension income capitalization factor
    /**
     * AHV non-employed bands, in CHF. The assessed total is net worth plus 20 times the annual
     * pension income.
     */
    private static final BigDecimal FIFTY_THOUSAND                      = BigDecimal.valueOf(50_000L);
    private static final BigDecimal THREE_HUNDRED_FIFTY_THOUSAND        = BigDecimal.valueOf(350_000L);
    private static final BigDecimal ONE_MILLION_EIGHT_HUNDRED_THOUSAND  = BigDecimal.valueOf(1_800_000L);
    private static final BigDecimal AHV_NE_LOWER_STEP                   = BigDecimal.valueOf(106L);
    private static final BigDecimal AHV_NE_UPPER_STEP                   = BigDecimal.valueOf(159L);
    /**
     * 636 + 28 × 106 = 3604. So the highest lower-band result equals the 1.75M–1.8M figure.
     */
    private static final BigDecimal AHV_NE_MIN_CONTRIBUTION_AFTER_THRESHOLD      = BigDecimal.valueOf(636L);   //  350k–400k band
    private static final BigDecimal AHV_NE_FIRST_UPPER_CONTRIBUTION              = BigDecimal.valueOf(3763L);  // 1.8M–1.85M band
    private static final BigDecimal AHV_NE_FIRST_UPPER_THRESHOLD_CONTRIBUTION    = BigDecimal.valueOf(3604L);  // 1.75M–1.8M band

    @NotBlank
    private String firstName;

    @NotNull
    private LocalDate birthDate;

    /**
     * Defaults to FIXED_AGE. targetRetirementAge may be null in storage; PersonaValidation
     * requires it only in FIXED_AGE mode.
     */
    @NotNull
    @Enumerated(EnumType.STRING)
    private RetirementMode retirementMode = RetirementMode.FIXED_AGE;

    private Integer targetRetirementAge;

    /**
     * Selects the percentage-of-income branch in calculatePillar3aLimit.
     */
    @Column(name = "is_self_employed")
    private boolean selfEmployed = false;

    @Enumerated(EnumType.STRING)
    @Column(name = "civil_status")
    private CivilStatus civilStatus = CivilStatus.SINGLE;

    @NotNull
    @Enumerated(EnumType.STRING)
    private Gender gender = Gender.MALE;

    @Embedded
    @AttributeOverrides({
        // Maps the embedded TaxData fields onto tax_-prefixed columns. Renaming a TaxData field
        // requires the matching name here to change too.
        @AttributeOverride(name = "canton", column = @Column(name = "tax_canton")),
        @AttributeOverride(name = "taxMultiplierCanton", column = @Column(name = "tax_multiplier_canton", precision = 10, scale = 4)),
        @AttributeOverride(name = "taxMultiplierMunicipality", column = @Column(name = "tax_multiplier_municipality", precision = 10, scale = 4)),
        @AttributeOverride(name = "zipCode", column = @Column(name = "tax_zip_code")),
        @AttributeOverride(name = "bfsNumber", column = @Column(name = "tax_bfs_number")),
        @AttributeOverride(name = "confessionType", column = @Column(name = "tax_confession_type"))
    })
    private TaxData taxData = new TaxData();

    /* ----- Getters & Setters ----- */

    public String getFirstName() { return firstName; }
    public void setFirstName(String firstName) { this.firstName = firstName; }

    public LocalDate getBirthDate() { return birthDate; }
    public void setBirthDate(LocalDate birthDate) { this.birthDate = birthDate; }

    public RetirementMode getRetirementMode() { return retirementMode; }
    public void setRetirementMode(RetirementMode retirementMode) { this.retirementMode = retirementMode; }

    public Integer getTargetRetirementAge() { return targetRetirementAge; }
    public void setTargetRetirementAge(Integer targetRetirementAge) { this.targetRetirementAge = targetRetirementAge; }

    public boolean isSelfEmployed() { return selfEmployed; }
    public void setSelfEmployed(boolean selfEmployed) { this.selfEmployed = selfEmployed; }

    public CivilStatus getCivilStatus() { return civilStatus; }
    public void setCivilStatus(CivilStatus civilStatus) { this.civilStatus = civilStatus; }

    public Gender getGender() { return gender; }
    public void setGender(Gender gender) { this.gender = gender; }

    public TaxData getTaxData() { return taxData; }
    /**
     * Null is replaced by an empty TaxData, so this setter never leaves taxData null.
     */
    public void setTaxData(TaxData taxData) { this.taxData = taxData != null ? taxData : new TaxData(); }

    /** Shortcut to the canton of the tax data. */
    public Canton getCanton() { return taxData != null ? taxData.getCanton() : null; }
    public void setCanton(Canton canton) {
        // Creates TaxData on demand so the canton can be set even when the field is null.
        if (taxData == null) { taxData = new TaxData(); }
        taxData.setCanton(canton);
    }

    /** Shortcut to the municipality tax multiplier of the tax data. */
    public BigDecimal getTaxMultiplier() {
        return taxData != null ? taxData.getTaxMultiplierMunicipality() : null;
    }
    public void setTaxMultiplier(BigDecimal taxMultiplier) {
        if (taxData == null) { taxData = new TaxData(); }
        taxData.setTaxMultiplierMunicipality(taxMultiplier);
    }

    /* ----- Retirement Logic Methods ----- */

    /**
     * Returns the Swiss statutory reference date (Referenzalter, Bezugsalter)
     * based on Gender and Birth Year.
     * Males: 65. Females up to 1960: 64; 1961–1963: 64y+3m / +6m / +9m respectively; 1964+: 65.
     */
    public LocalDate getSwissReferenceDate() {
        if (this.birthDate == null) {
            return null;
        }
        // A null gender skips this branch and takes the birth-year rules below. Leap-day births
        // clamp: 1964-02-29 plus 65 years is 2029-02-28.
        if (this.gender == Gender.MALE) {
            return this.birthDate.plusYears(65);
        }
        int birthYear = this.birthDate.getYear();
        if (birthYear <= 1960) {
            return this.birthDate.plusYears(64);
        } else if (birthYear == 1961) {
            return this.birthDate.plusYears(64).plusMonths(3);
        } else if (birthYear == 1962) {
            // Example: born 1962-05-10, the reference date is 1962-05-10 + 64y + 6m = 2026-11-10.
            return this.birthDate.plusYears(64).plusMonths(6);
        } else if (birthYear == 1963) {
            return this.birthDate.plusYears(64).plusMonths(9);
        } else {
            return this.birthDate.plusYears(65);
        }
    }

    /**
     * Checks if the given simulation date aligns with or has surpassed the Swiss statutory reference date.
     *
     * @param date The current or target simulation date.
     * @return true if the person has reached the Referenzalter, false otherwise.
     */
    public boolean isOfSwissReferenceAge(LocalDate date) {
        // The reference date itself counts as reached. A null date throws once a birth date is
        // set.
        LocalDate refDate = getSwissReferenceDate();
        return refDate != null && !date.isBefore(refDate);
    }

    /**
     * Gets the statutory Swiss reference age (Referenzalter) as full integer years.
     */
    public int getSwissReferenceAge() {
        // Unlike getSwissReferenceDate(), a null birthDate throws here unless the gender is MALE.
        if (this.gender == Gender.MALE) {
            return 65;
        }
        int birthYear = this.birthDate.getYear();
        if (birthYear <= 1960) {
            return 64;
        } else if (birthYear >= 1964) {
            return 65;
        } else {
            // The extra months are dropped; use getSwissReferenceDate() when the exact date
            // matters.
            return 64; // 1961, 1962, 1963: 64 full years plus some months
        }
    }

    /**
     * Gets the exact current age as full integer years based on a date.
     */
    public int getAgeAt(LocalDate date) {
        // Returns 0 for a missing input. A date before the birth date gives a negative age. For
        // example, born 1990-06-15, the age on 2025-06-14 is 34.
        if (birthDate == null || date == null) {
            return 0;
        }
        return Period.between(birthDate, date).getYears();
    }

    /**
     * Checks if this person is subject to AHV/AVS at the given checkpoint date.
     */
    public boolean isSubjectToAHV(LocalDate stichtag) {
        // A null stichtag throws. Example: with a reference date of 2026-11-10, obligation runs
        // through 2026-12-31 inclusive.
        LocalDate refDate = getSwissReferenceDate();
        if (refDate == null) {
            return false;
        }
        // end-of-obligation = December 31 of the reference date's year
        LocalDate endOfObligation = LocalDate.of(refDate.getYear(), 12, 31);
        return !stichtag.isAfter(endOfObligation);
    }

    /**
     * Calculates the AHV/AVS contribution (Beitrag) for non-employed (Nichterwerbstätige),
     * graded by total assets and annual pension income.
     */
    public BigDecimal calculateAhvNeContribution(BigDecimal totalNetWorth,
                                                 BigDecimal annualNonAhvPensionIncome,
                                                 BigDecimal annualEmploymentIncome,
                                                 SwissRegulatoryParameters params) {
        // Only applies if person has no employment income (Nichterwerbstätigkeit)
        if (annualEmploymentIncome != null && annualEmploymentIncome.signum() > 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal capital              = totalNetWorth != null ? totalNetWorth : BigDecimal.ZERO;
        BigDecimal pensionIncome        = annualNonAhvPensionIncome != null ? annualNonAhvPensionIncome : BigDecimal.ZERO;
        // Example: net worth 500,000 plus a pension of 10,000 × 20 gives a total of 700,000. That
        // is 7 full 50k blocks over 350k, so 636 + 7 × 106 = 1,378.
        BigDecimal annualizedPensionEquiv = pensionIncome.multiply(TWENTY);
        BigDecimal totalFactor = capital.add(annualizedPensionEquiv);

        // Totals below 350k, including a negative net worth, return the parameter minimum
        // unchanged, without rounding or the max cap.
        if (totalFactor.compareTo(THREE_HUNDRED_FIFTY_THOUSAND) < 0) {
            return params.ahvMinContributionAnnual();
        }
        BigDecimal annualContribution;
        if (totalFactor.compareTo(ONE_MILLION_EIGHT_HUNDRED_THOUSAND) < 0) {
            // CHF 106 per full CHF 50k block above 350k, capped below the upper band
            BigDecimal step50kOver350k = totalFactor.subtract(THREE_HUNDRED_FIFTY_THOUSAND)
                    .divide(FIFTY_THOUSAND, 0, RoundingMode.FLOOR);
            annualContribution = AHV_NE_MIN_CONTRIBUTION_AFTER_THRESHOLD
                    .add(step50kOver350k.multiply(AHV_NE_LOWER_STEP));
            annualContribution = annualContribution.min(AHV_NE_FIRST_UPPER_THRESHOLD_CONTRIBUTION);
        } else {
            // CHF 159 per full additional CHF 50k block above 1.8M
            BigDecimal blocksOver1_8m = totalFactor.subtract(ONE_MILLION_EIGHT_HUNDRED_THOUSAND)
                    .divide(FIFTY_THOUSAND, 0, RoundingMode.FLOOR);
            // Example: a total of 1,900,000 is 2 blocks over 1.8M, so 3,763 + 2 × 159 = 4,081.
            annualContribution = AHV_NE_FIRST_UPPER_CONTRIBUTION
                    .add(blocksOver1_8m.multiply(AHV_NE_UPPER_STEP));
        }

        // Round to 2 decimal places and cap at the statutory maximum
        annualContribution = annualContribution.setScale(2, RoundingMode.HALF_UP);
        // The result is the smaller of the scaled contribution and the parameter maximum.
        return annualContribution.min(params.ahvMaxContributionAnnual());
    }

    /**
     * Calculates the Pillar 3a (Säule 3a) deposit limit for the current year.
     */
    public BigDecimal calculatePillar3aLimit(BigDecimal annualNetIncome,
                                             LocalDate currentDate,
                                             SwissRegulatoryParameters params) {
        // A missing birth date, date or non-positive income yields 0, not an error.
        if (birthDate == null || currentDate == null) {
            return BigDecimal.ZERO;
        }

        if (annualNetIncome == null || annualNetIncome.signum() <= 0) {
            return BigDecimal.ZERO;
        }

        // No Pillar 3a deposits after the 70th birthday
        LocalDate maxAge3a = this.birthDate.plusYears(70);
        // The 70th birthday itself still allows a deposit; only later dates return 0.
        if (currentDate.isAfter(maxAge3a)) {
            return BigDecimal.ZERO;
        }

        // The percent parameter is a percentage, not a fraction. Example: 80,000 × 20 / 100 =
        // 16,000, then capped at the maximum.
        if (isSelfEmployed()) {
            // Percentage of income, capped at params.pillar3aLimitWithoutPkMax()
            BigDecimal percentLimit = annualNetIncome
                    .multiply(params.pillar3aLimitWithoutPkPercent())
                    .divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
            return percentLimit.min(params.pillar3aLimitWithoutPkMax());
        } else {
            // Flat yearly limit for employed persons with pension plans
            return params.pillar3aLimitWithPk();
        }
    }

    /**
     * Calculates the Swiss AHV taxable income.
     * Reduces the income by the AHV-Rentner-Freibetrag once the reference age is reached.
     */
    public BigDecimal calculateAhvTaxableIncomeMonthly(BigDecimal monthlyGrossIncome,
                                                       LocalDate currentDate,
                                                       SwissRegulatoryParameters params) {
        // Null, zero or negative income returns 0. Example: 2,000 gross minus an allowance of
        // 1,400 gives 600; any income at or below the allowance gives 0.
        if (monthlyGrossIncome == null || monthlyGrossIncome.signum() <= 0) {
            return BigDecimal.ZERO;
        }
        if (isOfSwissReferenceAge(currentDate)) {
            BigDecimal allowance = params.ahvRetireeAllowanceMonthly();
            return monthlyGrossIncome.subtract(allowance).max(BigDecimal.ZERO);
        }
        return monthlyGrossIncome;
    }

    @Override
    public String getLabel() {
        return firstName;
    }
}
