/*
 * Estimates Swiss-style taxes and social contributions from plain amounts and a
 * SwissRegulatoryParameters object, keeping no state between calls. Income, wealth and
 * capital-withdrawal taxes read a percentage from a TreeMap curve keyed by amount through
 * interpolateRate, and that single percentage is applied to the whole amount. Separate branches
 * compute occupational pension (BVG) contributions, AHV/ALV wage deductions, AHV contributions for
 * non-earners, the pillar 3a limit, real-estate gains tax and withholding tax. Persona- and
 * entity-based overloads reduce their arguments to ids, flags or a SimulatedBvgConfig and delegate
 * to the plain-value variants, and money rounds results to ScalePolicy's money scale.
 */
package ch.horizon.finance.service.tax;

import ch.horizon.core.data.base.model.AbstractBaseEntity;
import ch.horizon.finance.dto.simulation.SimulatedPersona;
import ch.horizon.finance.dto.simulation.SwissRegulatoryParameters;
import ch.horizon.finance.dto.simulation.pension.SimulatedBvgConfig;
import ch.horizon.finance.model.pension.BvgContributionMode;
import ch.horizon.finance.model.pension.PensionFundConfiguration;
import ch.horizon.finance.model.persona.CivilStatus;
import ch.horizon.finance.model.persona.Gender;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.util.RateMath;
import ch.horizon.finance.model.util.ScalePolicy;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.Period;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class TaxService {

	private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);
	private static final BigDecimal TWO = BigDecimal.valueOf(2);
	private static final BigDecimal TWENTY = BigDecimal.valueOf(20);
	private static final BigDecimal FIFTY_THOUSAND = BigDecimal.valueOf(50_000);
	private static final BigDecimal THREE_HUNDRED_FIFTY_THOUSAND = BigDecimal.valueOf(350_000);
	private static final BigDecimal ONE_MILLION_SEVEN_HUNDRED_FIFTY_THOUSAND = BigDecimal.valueOf(1_750_000);
	private static final BigDecimal ONE_MILLION_EIGHT_HUNDRED_THOUSAND = BigDecimal.valueOf(1_800_000);
	/**
	 * These AHV_NE amounts drive calculateApproxAhvNeContributionFromBasis: the per-step
	 * increments below and above a basis of 1.8M, the contribution where the upper band starts,
	 * the cap of the lower band, and the lower band's starting contribution at 350,000.
	 */
	private static final BigDecimal AHV_NE_LOWER_STEP = BigDecimal.valueOf(106);
	private static final BigDecimal AHV_NE_UPPER_STEP = BigDecimal.valueOf(159);
	private static final BigDecimal AHV_NE_FIRST_UPPER_CONTRIBUTION = BigDecimal.valueOf(3_763);
	private static final BigDecimal AHV_NE_FIRST_UPPER_THRESHOLD_CONTRIBUTION = BigDecimal.valueOf(3_604);
	private static final BigDecimal AHV_NE_MIN_CONTRIBUTION_AFTER_THRESHOLD = BigDecimal.valueOf(636);
	private static final BigDecimal MIN_FACTOR = new BigDecimal("0.01");
	/**
	 * Divides a couple's taxable base before the curve lookup, and the tax found is multiplied
	 * back by the same factor, so the household is taxed at the rate of a smaller income.
	 */
	private static final BigDecimal SPLITTING_FACTOR = new BigDecimal("1.9");
	private static final BigDecimal MARRIED_WITHDRAWAL_RELIEF_FACTOR = new BigDecimal("0.85");

	/**
	 * Berechnet die Vermögenssteuer (Basis-Endpunkt)
	 */
	public BigDecimal calculateWealthTaxFromIds(BigDecimal totalNetWorth, Set<Long> involvedPersonaIds, SwissRegulatoryParameters params) {
		if (totalNetWorth == null || totalNetWorth.signum() <= 0) {
			return BigDecimal.ZERO;
		}

		// One exemption is granted per id, so with an exemption of 100,000 and two ids, a net
		// worth of 500,000 leaves 300,000 taxable, and the curve rate at 300,000 is applied to all
		// of it.
		BigDecimal baseExemption = params.wealthTaxExemption();
		BigDecimal multiplier = BigDecimal.valueOf(involvedPersonaIds.size());
		BigDecimal totalExemption = baseExemption.multiply(multiplier);
		BigDecimal taxableWorth = totalNetWorth.subtract(totalExemption).max(BigDecimal.ZERO);
		if (taxableWorth.signum() <= 0) {
			return BigDecimal.ZERO;
		}

		BigDecimal effectiveRate = interpolateRate(taxableWorth, params.taxCurves().wealth());
		return money(taxableWorth.multiply(RateMath.percentToFactor(effectiveRate)));
	}

	public BigDecimal calculateWealthTax(BigDecimal totalNetWorth, Set<Persona> involvedPersonas, SwissRegulatoryParameters params) {
		// Collecting into a Set merges personas that share an id, so they count only once towards
		// the exemption multiplier.
		Set<Long> ids = involvedPersonas.stream().map(AbstractBaseEntity::getId).collect(Collectors.toSet());
		return calculateWealthTaxFromIds(totalNetWorth, ids, params);
	}

	public boolean isCoupleLike(Set<Persona> involvedPersonas) {
		// True only for exactly two non-null personas who are each married or in a registered
		// partnership; one married persona alone does not qualify.
		return involvedPersonas != null && involvedPersonas.size() == 2
			&& involvedPersonas.stream().allMatch(p -> p != null
				&& (p.getCivilStatus() == CivilStatus.MARRIED || p.getCivilStatus() == CivilStatus.REGISTERED_PARTNERSHIP));
	}

	public boolean isCoupleLikeSimulated(Collection<SimulatedPersona> involvedPersonas) {
		return involvedPersonas != null && involvedPersonas.size() == 2
			&& involvedPersonas.stream().allMatch(p -> p != null
				&& (p.civilStatus() == CivilStatus.MARRIED || p.civilStatus() == CivilStatus.REGISTERED_PARTNERSHIP));
	}

	/**
	 * Berechnet die Einkommenssteuer (Progressive Zone)
	 */
	public BigDecimal calculateIncomeTaxFromIds(BigDecimal totalTaxableIncome, BigDecimal total3aContributions,
		BigDecimal otherDeductions, boolean isMarried, SwissRegulatoryParameters params, BigDecimal taxMultiplier) {

		if (totalTaxableIncome == null || totalTaxableIncome.signum() <= 0) {
			return BigDecimal.ZERO;
		}

		BigDecimal finalTaxableBase = normalizeTaxableBase(totalTaxableIncome, total3aContributions, otherDeductions);
		if (finalTaxableBase.signum() <= 0) {
			return BigDecimal.ZERO;
		}

		// With splitting, a base of 190,000 is looked up as 100,000; both the cantonal and federal
		// helpers then multiply their tax by 1.9, giving the household 1.9 times the tax at
		// 100,000.
		BigDecimal calculationBase = isMarried ? finalTaxableBase.divide(SPLITTING_FACTOR, 10, ScalePolicy.MONEY_ROUNDING) : finalTaxableBase;
		BigDecimal cantonalTax = calculateApproxCantonalIncomeTax(calculationBase, isMarried, taxMultiplier, params);
		BigDecimal federalTax = calculateApproxFederalIncomeTax(calculationBase, isMarried, params);
		return money(cantonalTax.add(federalTax));
	}

	public BigDecimal calculateIncomeTax(BigDecimal totalTaxableIncome, BigDecimal total3aContributions,
		BigDecimal otherDeductions, Set<Persona> involvedPersonas, SwissRegulatoryParameters params) {
		boolean isMarried = isCoupleLike(involvedPersonas);
		// The multiplier comes from whichever persona the set's iterator yields first; an empty
		// set leaves it null, which the cantonal step treats as a factor of one.
		BigDecimal multiplier = involvedPersonas.isEmpty() ? null : involvedPersonas.iterator().next().getTaxMultiplier();
		return calculateIncomeTaxFromIds(totalTaxableIncome, total3aContributions, otherDeductions, isMarried, params, multiplier);
	}

	/**
	 * Interpoliert den Steuersatz zwischen den gegebenen Punkten.
	 */
	private BigDecimal interpolateRate(BigDecimal amount, TreeMap<BigDecimal, BigDecimal> points) {
		if (amount == null || amount.signum() <= 0) {
			return BigDecimal.ZERO;
		}

		// floorKey and ceilingKey bracket the amount between the nearest curve points; on an exact
		// key both return that key.
		BigDecimal p1 = points.floorKey(amount); // Untere Stufe
		BigDecimal p2 = points.ceilingKey(amount); // Nächste Stufe

		// Amounts below the lowest point use the first point's rate, and amounts above the highest
		// use the last rate, so the curve is flat outside its range.
		if (p1 == null) return points.get(points.firstKey());
		if (p2 == null || p1.equals(p2)) return points.get(p1);

		BigDecimal r1 = points.get(p1);
		BigDecimal r2 = points.get(p2);

		// Lineare Interpolation: r1 + (amount - p1) * (r2 - r1) / (p2 - p1)
		BigDecimal denominator = p2.subtract(p1);
		BigDecimal numerator = amount.subtract(p1);
		BigDecimal rateDiff = r2.subtract(r1);

		// With points 100,000 at 5 and 200,000 at 10, an amount of 150,000 gives 5 + 50,000 × 5 /
		// 100,000 = 7.5.
		return r1.add(numerator.multiply(rateDiff).divide(denominator, 10, RoundingMode.HALF_UP));
	}

	/**
	 * Berechnet den BVG-Beitrag
	 */
	public BigDecimal calculateBvgContribution(BigDecimal grossSalary, int age, SimulatedBvgConfig config, SwissRegulatoryParameters params) {
		if (config == null || config.mode() == BvgContributionMode.NONE || grossSalary == null || grossSalary.signum() <= 0) {
			return BigDecimal.ZERO;
		}

		// Below age 25 nothing is contributed in any mode.
		if (age < 25) {
			return BigDecimal.ZERO;
		}

		// A positive configured insured salary replaces the gross salary as base, but STATUTORY
		// mode overwrites it below with the statutory computation.
		BigDecimal calculationBase = config.insuredSalaryBasis() != null && config.insuredSalaryBasis().signum() > 0
			? config.insuredSalaryBasis()
			: grossSalary;

		if (config.mode() == BvgContributionMode.STATUTORY) {
			// Statutory base: zero below the minimum salary, otherwise the gross capped at the
			// maximum, optionally minus the coordination deduction, then raised to at least the
			// minimum insured salary, all monthly parameters.
			if (grossSalary.compareTo(params.bvgMinSalaryMonthly()) < 0) {
				return BigDecimal.ZERO;
			}
			calculationBase = grossSalary.min(params.bvgMaxSalaryMonthly());
			if (config.applyCoordination()) {
				calculationBase = calculationBase.subtract(params.bvgCoordinationDeductionMonthly());
			}
			calculationBase = calculationBase.max(params.bvgMinInsuredSalaryMonthly());
		}

		// Guards the CUSTOM path, where a zero or negative base must not produce a contribution.
		if (calculationBase.signum() <= 0) {
			return BigDecimal.ZERO;
		}
		// Modes other than STATUTORY and CUSTOM keep this zero rate, so they end with a zero
		// contribution.
		BigDecimal rate = BigDecimal.ZERO;

		if (config.mode() == BvgContributionMode.STATUTORY) {
			if (age <= 34) {
				rate = new BigDecimal("0.07");
			} else if (age <= 44) {
				rate = new BigDecimal("0.10");
			} else if (age <= 54) {
				rate = new BigDecimal("0.15");
			} else {
				rate = new BigDecimal("0.18");
			}
			// Statutory rates are halved, so age 40 gives 0.10 / 2 = 0.05 and an insured base of
			// 5,000 yields 250.
			rate = rate.divide(TWO, ScalePolicy.RATE_SCALE, ScalePolicy.MONEY_ROUNDING);
		} else if (config.mode() == BvgContributionMode.CUSTOM) {
			if (age <= 34) {
				rate = config.bvgRateAge25to34() != null ? config.bvgRateAge25to34() : BigDecimal.ZERO;
			} else if (age <= 44) {
				rate = config.bvgRateAge35to44() != null ? config.bvgRateAge35to44() : BigDecimal.ZERO;
			} else if (age <= 54) {
				rate = config.bvgRateAge45to54() != null ? config.bvgRateAge45to54() : BigDecimal.ZERO;
			} else {
				rate = config.bvgRateAge55to65() != null ? config.bvgRateAge55to65() : BigDecimal.ZERO;
			}
		}

		return money(calculationBase.multiply(rate));
	}

	public BigDecimal calculateBvgContribution(BigDecimal grossSalary, int age, PensionFundConfiguration config, SwissRegulatoryParameters params) {
		if (config == null) return BigDecimal.ZERO;
		// Copies the entity's settings into a SimulatedBvgConfig so both overloads share one
		// computation; the portfolio id is passed only when a target portfolio is set.
		SimulatedBvgConfig simBvg = new SimulatedBvgConfig(
			config.getMode(),
			config.getInsuredSalaryBasis(),
			config.isApplyCoordinationDeduction(),
			config.getCustomRateAge25to34(),
			config.getCustomRateAge35to44(),
			config.getCustomRateAge45to54(),
			config.getCustomRateAge55to65(),
			config.getTargetProjectionPortfolio() != null ? config.getTargetProjectionPortfolio().getId() : null,
			config.getEmployerContributionFactor()
		);
		return calculateBvgContribution(grossSalary, age, simBvg, params);
	}

	/**
	 * Berechnet den Sozialversicherungsabzug für das laufende Jahr.
	 */
	public BigDecimal calculateSocialSecurityDeduction(BigDecimal grossAmount, BigDecimal alreadyProcessedMonthlyIncome,
		boolean isSelfEmployed, boolean isRetired, SwissRegulatoryParameters params) {
		if (grossAmount == null || grossAmount.signum() <= 0) {
			return BigDecimal.ZERO;
		}

		// For retirees the monthly allowance is removed from the AHV basis before any rate
		// applies.
		BigDecimal ahvBasis = determineAhvBasisAfterRetireeAllowance(grossAmount, alreadyProcessedMonthlyIncome, isRetired, params);

		// Self-employed persons pay one combined rate on the AHV basis and no separate ALV share.
		if (isSelfEmployed) {
			return money(ahvBasis.multiply(params.selfEmployedSocialSecurityRate()));
		}

		BigDecimal ahvDeduction = ahvBasis.multiply(params.employeeAhvRate());
		BigDecimal alvDeduction = BigDecimal.ZERO;

		// ALV applies only before retirement, on the gross amount (not the reduced AHV basis),
		// capped at what remains under the monthly ceiling; with a ceiling of 12,000 and 10,000
		// already processed, a gross of 5,000 is charged ALV on 2,000.
		if (!isRetired) {
			BigDecimal ceiling = params.alvCeilingMonthly();
			BigDecimal remainingLimit = ceiling.subtract(alreadyProcessedMonthlyIncome != null ? alreadyProcessedMonthlyIncome : BigDecimal.ZERO).max(BigDecimal.ZERO);
			BigDecimal alvBasis = grossAmount.min(remainingLimit);
			alvDeduction = alvBasis.multiply(params.employeeAlvRate());
		}

		return money(ahvDeduction.add(alvDeduction));
	}

	/**
	 * Berechnet den jährlichen AHV-Beitrag (AHV/IV/EO) für Nichterwerbstätige (NE).
	 */
	public BigDecimal calculateAhvNeContributionFromIds(BigDecimal totalNetWorth, BigDecimal annualNonAhvPensionIncome,
		Long personaId, Gender gender, SwissRegulatoryParameters params) {

		// A missing net worth or parameter set yields zero rather than the minimum contribution.
		if (totalNetWorth == null || params == null) {
			return BigDecimal.ZERO;
		}

		BigDecimal basis = calculateAhvNeAssessmentBasis(totalNetWorth, annualNonAhvPensionIncome);

		// Mindestbeitrag Tabelle NE
		if (basis.compareTo(THREE_HUNDRED_FIFTY_THOUSAND) < 0) {
			return params.ahvMinContributionAnnual();
		}

		// The table amount is capped at the configured annual maximum contribution.
		return money(calculateApproxAhvNeContributionFromBasis(basis)
			.min(params.ahvMaxContributionAnnual()));
	}

	public BigDecimal calculateAnnualAHVContribution(Persona persona, BigDecimal totalNetWorth, BigDecimal annualNonAhvPensionIncome,
		BigDecimal alreadyPaidSocialSecurity, SwissRegulatoryParameters params) {
		// Delegates with the persona's id and gender.
		return calculateAhvNeContributionFromIds(totalNetWorth, annualNonAhvPensionIncome, persona.getId(), persona.getGender(), params);
	}
	/**
	 * Prüft, ob eine Person beitragspflichtig ist (AHV).
	 */
	public boolean isSubjectToAHVFromIds(Long personaId, LocalDate birthDate, Gender gender, LocalDate stichtag) {
		if (birthDate == null || stichtag == null) return false;

		// Contributions end after 31 December of the year in which the reference age is reached.
		LocalDate refDate = calculateSwissReferenceDate(birthDate, gender);
		if (stichtag.isAfter(LocalDate.of(refDate.getYear(), 12, 31))) return false;

		// Age in completed years on the reference day; the obligation starts at 20.
		int age = Period.between(birthDate, stichtag).getYears();
		return age >= 20;
	}

	public boolean isSubjectToAHV(Persona persona, LocalDate stichtag) {
		return isSubjectToAHVFromIds(persona.getId(), persona.getBirthDate(), persona.getGender(), stichtag);
	}

	private LocalDate calculateSwissReferenceDate(LocalDate birthDate, Gender gender) {
		// Any gender other than MALE, including null, goes through the birth-year bands, which
		// move the reference age from 64 to 65 in three-month steps.
		if (gender == Gender.MALE) return birthDate.plusYears(65);

		// Übergangsregelung für das Referenzalter der Frauen (64/65)
		if (birthDate.isBefore(LocalDate.of(1961, 1, 1))) return birthDate.plusYears(64);
		if (birthDate.isBefore(LocalDate.of(1962, 1, 1))) return birthDate.plusYears(64).plusMonths(3);
		if (birthDate.isBefore(LocalDate.of(1963, 1, 1))) return birthDate.plusYears(64).plusMonths(6);
		if (birthDate.isBefore(LocalDate.of(1964, 1, 1))) return birthDate.plusYears(64).plusMonths(9);
		return birthDate.plusYears(65);
	}

	public BigDecimal calculatePillar3aLimitFromId(Long personaId, LocalDate birthDate, BigDecimal annualNetIncome,
		boolean hasPensionFund, LocalDate currentDate, SwissRegulatoryParameters params) {
		if (birthDate == null || currentDate == null) return BigDecimal.ZERO;
		if (annualNetIncome == null || annualNetIncome.signum() <= 0) return BigDecimal.ZERO;

		// With a pension fund the limit is the fixed amount, regardless of income.
		if (hasPensionFund) {
			return params.pillar3aLimitWithPk();
		}
		// movePointLeft(2) turns the percent into a factor, so 20 percent of 80,000 gives 16,000,
		// then capped by the configured maximum.
		BigDecimal limitPercent = annualNetIncome.multiply(params.pillar3aLimitWithoutPkPercent().movePointLeft(2));
		return limitPercent.min(params.pillar3aLimitWithoutPkMax());
	}


	public boolean isIndividualExemptFromAHV(BigDecimal individualSocialSecurityContributions, SwissRegulatoryParameters params) {
		if (individualSocialSecurityContributions == null) return false;
		// Exempt once the contributions paid reach the minimum annual AHV contribution.
		return individualSocialSecurityContributions.compareTo(params.ahvMinContributionAnnual()) >= 0;
	}

	public boolean isCoupleExemptFromAHV(BigDecimal totalCoupleSocialSecurityContributions, SwissRegulatoryParameters params) {
		// A couple's threshold is twice the individual minimum contribution.
		BigDecimal limit = params.ahvMinContributionAnnual().multiply(TWO);
		return totalCoupleSocialSecurityContributions.compareTo(limit) >= 0;
	}

	/**
	 * Berechnet die "Zusatzsteuer" (vereinfacht) auf Kapitalbezüge.
	 */
	public BigDecimal calculatePensionWithdrawalTax(BigDecimal amount, BigDecimal alreadyWithdrawn, boolean isMarried, SwissRegulatoryParameters params) {
		if (amount == null || amount.signum() <= 0) return BigDecimal.ZERO;

		BigDecimal withdrawnBase = alreadyWithdrawn != null ? alreadyWithdrawn : BigDecimal.ZERO;
		// The tax is incremental: tax on the cumulative total minus tax on what was already
		// withdrawn, so earlier withdrawals raise the rate for the new one; with 100,000 already
		// withdrawn, 50,000 more is taxed as tax(150,000) − tax(100,000).
		BigDecimal totalAmount = withdrawnBase.add(amount);
		BigDecimal totalTax = calculateApproxProgressiveTax(totalAmount, params.taxCurves().pensionWithdrawal());
		BigDecimal alreadyWithdrawnTax = calculateApproxProgressiveTax(withdrawnBase, params.taxCurves().pensionWithdrawal());
		BigDecimal tax = totalTax.subtract(alreadyWithdrawnTax);
		if (isMarried) {
			// The married relief applies to the incremental tax, after the subtraction.
			tax = tax.multiply(MARRIED_WITHDRAWAL_RELIEF_FACTOR);
		}
		return money(tax);
	}

	public BigDecimal calculateCapitalWithdrawalTax(BigDecimal amount, BigDecimal alreadyWithdrawn, boolean isMarried, SwissRegulatoryParameters params) {
		// Same computation as calculatePensionWithdrawalTax.
		return calculatePensionWithdrawalTax(amount, alreadyWithdrawn, isMarried, params);
	}

	/**
	 * Berechnet die Grundstückgewinnsteuer (GSG).
	 */
	public BigDecimal calculateRealEstateCapitalGainsTax(BigDecimal marketValue, BigDecimal purchasePrice, LocalDate purchaseDate, LocalDate saleDate, BigDecimal cumulativeInflationFactor) {
		if (marketValue == null || purchasePrice == null) {
			return BigDecimal.ZERO;
		}

		// A positive inflation factor raises the purchase price before the gain is measured;
		// otherwise the nominal price is used.
		BigDecimal adjustedPurchasePrice = cumulativeInflationFactor != null && cumulativeInflationFactor.signum() > 0
			? money(purchasePrice.multiply(cumulativeInflationFactor))
			: purchasePrice;

		// A price equal to or above the market value means no gain and no tax.
		if (adjustedPurchasePrice.compareTo(marketValue) >= 0) {
			return BigDecimal.ZERO; // Kein Gewinn
		}

		BigDecimal capitalGain = marketValue.subtract(adjustedPurchasePrice);
		BigDecimal taxRate = new BigDecimal("0.30"); // Standard 30%

		// One percentage point off per full year held, capped at 20, so the rate falls from 30% to
		// at least 10%; seven years gives 23%, and a gain of 100,000 is taxed 23,000.
		if (purchaseDate != null && saleDate != null && saleDate.isAfter(purchaseDate)) {
			long yearsHeld = ChronoUnit.YEARS.between(purchaseDate, saleDate);
			BigDecimal discount = BigDecimal.valueOf(yearsHeld).multiply(new BigDecimal("0.01")).min(new BigDecimal("0.20"));
			taxRate = taxRate.subtract(discount);
		}

		return money(capitalGain.multiply(taxRate));
	}

	/**
	 * Berechnet die Verrechnungssteuer (Quellensteuer).
	 */
	public BigDecimal calculateWithholdingTax(BigDecimal amount, SwissRegulatoryParameters params) {
		return calculateWithholdingTax(amount, params, true);
	}

	public BigDecimal calculateWithholdingTax(BigDecimal amount, SwissRegulatoryParameters params, boolean taxableIncome) {
		// When taxableIncome is false the amount is exempt and zero is returned.
		if (!taxableIncome || amount == null || amount.signum() <= 0) return BigDecimal.ZERO;
		BigDecimal rate = params.withholdingTaxRate();
		return money(amount.multiply(RateMath.percentToFactor(rate)));
	}

	private BigDecimal normalizeTaxableBase(BigDecimal totalTaxableIncome, BigDecimal total3aContributions, BigDecimal otherDeductions) {
		BigDecimal pillar3a = total3aContributions != null ? total3aContributions : BigDecimal.ZERO;
		BigDecimal deductions = otherDeductions != null ? otherDeductions : BigDecimal.ZERO;
		// Deductions larger than the income clamp the base to zero instead of going negative.
		return totalTaxableIncome.subtract(pillar3a).subtract(deductions).max(BigDecimal.ZERO);
	}

	private BigDecimal calculateApproxCantonalIncomeTax(BigDecimal calculationBase, boolean isMarried, BigDecimal taxMultiplier, SwissRegulatoryParameters params) {
		BigDecimal baseTax = calculateApproxProgressiveTax(calculationBase, params.taxCurves().incomeCantonal());
		BigDecimal householdTax = isMarried ? baseTax.multiply(SPLITTING_FACTOR) : baseTax;
		// The multiplier is given in percent; null leaves the household tax unchanged.
		BigDecimal effectiveMultiplier = taxMultiplier != null ? RateMath.percentToFactor(taxMultiplier) : BigDecimal.ONE;
		return householdTax.multiply(effectiveMultiplier);
	}

	private BigDecimal calculateApproxFederalIncomeTax(BigDecimal calculationBase, boolean isMarried, SwissRegulatoryParameters params) {
		BigDecimal baseTax = calculateApproxProgressiveTax(calculationBase, params.taxCurves().incomeFederal());
		return isMarried ? baseTax.multiply(SPLITTING_FACTOR) : baseTax;
	}

	private BigDecimal determineAhvBasisAfterRetireeAllowance(BigDecimal grossAmount, BigDecimal alreadyProcessedMonthlyIncome,
		boolean isRetired, SwissRegulatoryParameters params) {
		if (!isRetired) return grossAmount;
		BigDecimal allowance = params.ahvRetireeAllowanceMonthly();
		BigDecimal alreadyProcessed = alreadyProcessedMonthlyIncome != null ? alreadyProcessedMonthlyIncome : BigDecimal.ZERO;
		// Income already processed this month uses up the allowance first; with an allowance of
		// 1,400 and 1,000 processed, 400 remains, so a gross of 2,000 gives a basis of 1,600.
		BigDecimal usedAllowance = alreadyProcessed.min(allowance);
		BigDecimal remainingAllowance = allowance.subtract(usedAllowance).max(BigDecimal.ZERO);
		return grossAmount.subtract(remainingAllowance).max(BigDecimal.ZERO);
	}

	private BigDecimal calculateAhvNeAssessmentBasis(BigDecimal totalNetWorth, BigDecimal annualNonAhvPensionIncome) {
		BigDecimal pensionIncome = annualNonAhvPensionIncome != null ? annualNonAhvPensionIncome : BigDecimal.ZERO;
		// Non-AHV pension income counts twenty times its annual amount towards the basis.
		return totalNetWorth.add(pensionIncome.multiply(TWENTY));
	}

	private BigDecimal calculateApproxAhvNeContributionFromBasis(BigDecimal basis) {
		// Lower band: 636 plus 106 per full 50,000 above 350,000, capped at 3,604; a basis of
		// 1,000,000 gives 13 steps, so 636 + 1,378 = 2,014.
		if (basis.compareTo(ONE_MILLION_EIGHT_HUNDRED_THOUSAND) < 0) {
			// Lineare Schritte für Basen bis 1.8M
			BigDecimal lowerSteps = basis.subtract(THREE_HUNDRED_FIFTY_THOUSAND).divide(FIFTY_THOUSAND, 0, RoundingMode.FLOOR);
			BigDecimal lowerContribution = AHV_NE_MIN_CONTRIBUTION_AFTER_THRESHOLD.add(lowerSteps.multiply(AHV_NE_LOWER_STEP));
			return lowerContribution.min(AHV_NE_FIRST_UPPER_THRESHOLD_CONTRIBUTION);
		}

		// Upper band: 3,763 plus 159 per full 50,000 above 1.8M; a basis of 1,900,000 gives 3,763
		// + 318 = 4,081.
		BigDecimal upperSteps = basis.subtract(ONE_MILLION_EIGHT_HUNDRED_THOUSAND).divide(FIFTY_THOUSAND, 0, RoundingMode.FLOOR);
		return AHV_NE_FIRST_UPPER_CONTRIBUTION.add(upperSteps.multiply(AHV_NE_UPPER_STEP));
	}

	private BigDecimal calculateApproxProgressiveTax(BigDecimal amount, TreeMap<BigDecimal, BigDecimal> points) {
		BigDecimal effectiveRate = interpolateRate(amount, points);
		// The interpolated percentage applies to the whole amount, not bracket by bracket; a
		// non-positive amount gets a zero rate.
		return amount.multiply(RateMath.percentToFactor(effectiveRate));
	}

	private BigDecimal money(BigDecimal value) {
		// Used on final results only; intermediate values keep full precision.
		return value.setScale(ScalePolicy.MONEY_SCALE, ScalePolicy.MONEY_ROUNDING);
	}
}
