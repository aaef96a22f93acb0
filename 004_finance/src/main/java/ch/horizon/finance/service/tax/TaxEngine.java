/*
 * Books a simulated household's annual taxes. calculateAnnualTaxes records the year's pension
 * contributions on the snapshot and stops if the primary persona's municipal tax multiplier is
 * zero. Otherwise it runs income tax, wealth tax and AHV contributions for non-employed persons,
 * in that order. Each step asks TaxService for the amount, debits it from the clearing balance
 * through the context, and registers it both as an organic delta and as a journaled TAX
 * transaction. The AHV step stores each persona's contribution in the context, and the income tax
 * step of a later call reads it back as a deduction. Helpers cover exemption, couple status and
 * deferred tax on pension balances.
 */
package ch.horizon.finance.service.tax;

import ch.horizon.finance.dto.simulation.JournalCategory;
import ch.horizon.finance.dto.simulation.JournalTransactionType;
import ch.horizon.finance.dto.simulation.SimulatedPersonaState;
import ch.horizon.finance.dto.simulation.SimulatedRealEstate;
import ch.horizon.finance.dto.simulation.SimulatedTaxContext;
import ch.horizon.finance.dto.simulation.SimulatedTransactionType;
import ch.horizon.finance.dto.simulation.SimulatedUniverse;
import ch.horizon.finance.dto.simulation.SimulationMember;
import ch.horizon.finance.dto.simulation.SimulationSnapshot;
import ch.horizon.finance.dto.simulation.SimulationTaxState;
import ch.horizon.finance.dto.simulation.SwissRegulatoryParameters;
import ch.horizon.finance.model.tax.TaxClassification;
import ch.horizon.finance.service.simulation.SimulationEngineContext;
import ch.horizon.finance.service.strategy.WithdrawalStrategyService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.Objects;
import java.util.Set;

import org.springframework.stereotype.Service;

@Service
public class TaxEngine {

    private final TaxService taxService;

    public TaxEngine(TaxService taxService) {
        this.taxService = taxService;
    }

    /**
     * The BVG and 3a contributions are written to the snapshot before the exemption check, so they
     * appear on it even in tax-exempt years.
     */
    public void calculateAnnualTaxes(SimulatedUniverse universe, SimulationEngineContext context, SimulationSnapshot snapshot) {
        SimulationTaxState taxState = universe.getTaxState();

        snapshot.setBvgContributionsPaid(taxState.getAnnualBvgContributions());
        snapshot.setPillar3aContributionsPaid(taxState.getAnnual3aContributions());

        if (isExplicitlyTaxExempt(universe, context)) return;

        applyAnnualIncomeTax(universe, context, snapshot);
        applyAnnualWealthTax(universe, context, snapshot);
        applyAnnualAHVContribution(universe, context, snapshot);
    }

    /**
     * Returns true only when the resolved municipal multiplier is numerically zero; signum treats
     * 0 and 0.00 alike. A null multiplier, a missing primary persona or an empty universe all give
     * false.
     */
    public boolean isExplicitlyTaxExempt(SimulatedUniverse universe, SimulationEngineContext context) {
        Long primaryId = context.getPrimaryPersonaId();
        // A primary id that is set but absent from the universe yields false, instead of falling
        // back to the lowest-id persona as resolvePrimaryPersonaState would.
        if (primaryId != null && (universe == null || universe.getPersonaStates().get(primaryId) == null)) {
            return false;
        }
        SimulatedPersonaState primary = resolvePrimaryPersonaState(universe, context);
        if (primary == null) return false;
        BigDecimal multiplier = resolveTaxMultiplier(primary, context.getCurrentDate());
        return multiplier != null && multiplier.signum() == 0;
    }

    /**
     * Null personas are dropped before TaxService decides couple status, and a null universe
     * counts as not a couple.
     */
    public boolean isCoupleLike(SimulatedUniverse universe) {
        return universe != null && taxService.isCoupleLikeSimulated(
                universe.getPersonaStates().values().stream().map(SimulatedPersonaState::getPersona).filter(Objects::nonNull).toList()
        );
    }

    private void applyAnnualIncomeTax(SimulatedUniverse universe, SimulationEngineContext context, SimulationSnapshot snapshot) {
        SwissRegulatoryParameters params = context.getRegulatoryParameters();
        SimulationTaxState taxState = universe.getTaxState();

        // The imputed rental value of owned property is added to taxable income to form the gross
        // amount that is taxed.
        BigDecimal totalGrossIncome = taxState.getTotalTaxableIncome().add(taxState.getAnnualImputedRentalValue());
        BigDecimal svContributions = taxState.getAnnualSocialSecurityContributions();
        BigDecimal bvgContributions = taxState.getAnnualBvgContributions();

        BigDecimal totalGapped3a = BigDecimal.ZERO;
        for (SimulatedPersonaState pState : universe.getPersonaStates().values()) {
            Long pId = pState.getPersona().id();
            BigDecimal actual3a = taxState.getAnnual3aContribution(pId);
            if (actual3a.signum() > 0) {
                BigDecimal income = taxState.getAnnualEmploymentIncome(pId);
                boolean hasPensionFund = taxState.getAnnualPensionContributions(pId).signum() > 0;

                // Each persona's 3a contribution counts only up to a personal limit that depends
                // on birth date, employment income, whether pension-fund contributions were paid,
                // and the current date. For example, 8000 paid against a 7000 limit deducts 7000
                // and logs a warning carrying the 8000.
                BigDecimal limit = taxService.calculatePillar3aLimitFromId(pId, pState.getPersona().birthDate(), income, hasPensionFund, context.getCurrentDate(), params);
                BigDecimal accepted = actual3a.min(limit);

                if (actual3a.compareTo(limit) > 0) {
                    context.logEvent(
                            JournalCategory.FISCAL,
                            "journal.warning.3a_limit_exceeded",
                            actual3a,
                            pState.getPersona().name()
                    );
                }
                totalGapped3a = totalGapped3a.add(accepted);
            }
        }

        // AHV contributions stored per persona by an earlier applyAnnualAHVContribution call
        // become income deductions here; personas without a stored value add nothing.
        BigDecimal totalAhvNeCarriedOver = BigDecimal.ZERO;
        for (Long personaId : universe.getPersonaStates().keySet()) {
            BigDecimal amount = context.getCarriedOverAhvNeDeduction(personaId);
            if (amount != null) totalAhvNeCarriedOver = totalAhvNeCarriedOver.add(amount);
        }

        BigDecimal otherDeductions = taxState.getAnnualTaxDeductions()
                .add(taxState.getAnnualDebitInterestPaid())
                .add(totalAhvNeCarriedOver);

        // Social security, BVG, accepted 3a and the other deductions are summed and passed to
        // TaxService separately from the gross income.
        BigDecimal totalDeductions = svContributions.add(bvgContributions).add(totalGapped3a).add(otherDeductions);
        boolean isMarried = isCoupleLike(universe);

        // Gemeinde-Steuerfuss der primären Person zum aktuellen Datum
        BigDecimal taxMultiplier = null;
        SimulatedPersonaState primary = resolvePrimaryPersonaState(universe, context);
        if (primary != null) {
            taxMultiplier = resolveTaxMultiplier(primary, context.getCurrentDate());
        }

        // taxMultiplier stays null when no primary persona can be resolved, and it is passed to
        // TaxService as it is.
        BigDecimal taxAmount = taxService.calculateIncomeTaxFromIds(totalGrossIncome, BigDecimal.ZERO, totalDeductions, isMarried, params, taxMultiplier);

        // Verrechnungssteuer aus dem Vorjahr anrechnen
        BigDecimal vstCredit = taxState.getPriorYearWithholdingTax();
        if (vstCredit != null && vstCredit.signum() > 0 && taxAmount.signum() > 0) {
            BigDecimal taxBeforeCredit = taxAmount;
            // The prior-year withholding tax credit can at most cancel the tax. For example, a tax
            // of 3000 with a credit of 4000 leaves 0 and journals an effective credit of 3000; the
            // remaining 1000 is not kept anywhere in this method.
            taxAmount = taxAmount.subtract(vstCredit).max(BigDecimal.ZERO);
            BigDecimal effectiveCredit = taxBeforeCredit.subtract(taxAmount);
            if (effectiveCredit.signum() > 0) {
                context.logJournalEntry(
                        JournalCategory.FISCAL,
                        JournalTransactionType.FISCAL_TAX,
                        "journal.fiscal.tax.vst_credit",
                        "Verrechnungssteuer-Rückerstattung aus Vorjahr angerechnet",
                        effectiveCredit,
                        BigDecimal.ZERO,
                        effectiveCredit,
                        null,
                        "TAX_ENGINE",
                        null,
                        "Verrechnungskonto"
                );
            }
        }

        // A zero result books nothing and leaves incomeTaxesPaid on the snapshot untouched.
        if (taxAmount != null && taxAmount.signum() > 0) {
            context.updateClearingBalance(universe.getClearingBalance().subtract(taxAmount));
            context.registerOrganicDelta(taxAmount.negate());

            snapshot.setIncomeTaxesPaid(taxAmount);

            context.registerJournaledTransaction(
                    SimulatedTransactionType.TAX,
                    taxAmount.negate(),
                    context.getPrimaryCashMemberId(),
                    "journal.fiscal.tax.income",
                    JournalCategory.FISCAL,
                    JournalTransactionType.FISCAL_TAX,
                    "Jährliche Einkommenssteuer auf Basis Brutto-Einkommen abzüglich Sozialabgaben und BVG",
                    totalGrossIncome,
                    taxAmount,
                    null,
                    "TAX_ENGINE",
                    null,
                    null
            );
        }
    }

    /**
     * Picks the context's primary persona if it is present in the universe, otherwise the state
     * with the smallest persona id. Null states are skipped, and states whose persona or id is
     * null sort as Long.MAX_VALUE, so they win only when no other state has a smaller id.
     */
    private SimulatedPersonaState resolvePrimaryPersonaState(SimulatedUniverse universe, SimulationEngineContext context) {
        if (universe == null || universe.getPersonaStates() == null || universe.getPersonaStates().isEmpty()) {
            return null;
        }

        Long primaryPersonaId = context != null ? context.getPrimaryPersonaId() : null;
        if (primaryPersonaId != null) {
            SimulatedPersonaState primary = universe.getPersonaStates().get(primaryPersonaId);
            if (primary != null) {
                return primary;
            }
        }

        return universe.getPersonaStates().values().stream()
                .filter(Objects::nonNull)
                .min(Comparator.comparingLong(state ->
                        state.getPersona() != null && state.getPersona().id() != null
                                ? state.getPersona().id()
                                : Long.MAX_VALUE))
                .orElse(null);
    }

    /**
     * Uses the municipal multiplier from the persona's tax data valid on the given date, and falls
     * back to the persona's general taxMultiplier when there is no dated tax data.
     */
    private BigDecimal resolveTaxMultiplier(SimulatedPersonaState personaState, LocalDate date) {
        if (personaState == null || personaState.getPersona() == null) {
            return null;
        }
        SimulatedTaxContext tc = personaState.getPersona().getTaxDataAt(date);
        return tc != null
                ? tc.taxMultiplierMunicipality()
                : personaState.getPersona().taxMultiplier();
    }

    /**
     * Taxable wealth is the clearing balance (null counts as zero), plus the balances of members
     * that have a target portfolio and are classified as private assets, plus each property's
     * market value times the regulatory tax value reduction, minus each mortgage. For example,
     * with a reduction of 0.7: 50000 + 200000 + 1000000 × 0.7 − 600000 = 350000.
     */
    private BigDecimal calculateTaxableWealthBase(SimulatedUniverse universe, SimulationEngineContext context, SwissRegulatoryParameters params) {
        BigDecimal taxableWealthBase = universe.getClearingBalance() != null ? universe.getClearingBalance() : BigDecimal.ZERO;

        for (SimulationMember member : universe.getMembers()) {
            if (member.getTargetPortfolio() != null && member.getConfig().taxClassification() == TaxClassification.PRIVATE_ASSETS) {
                taxableWealthBase = taxableWealthBase.add(member.getBalance());
            }
        }

        for (SimulatedRealEstate pre : context.getRealEstates()) {
            BigDecimal marketValue = context.getRealEstateValue(pre.id());
            if (marketValue != null && marketValue.signum() > 0) {
                taxableWealthBase = taxableWealthBase.add(marketValue.multiply(params.realEstateTaxValueReduction()));
            }
            // The mortgage is subtracted even when the property has no positive market value.
            BigDecimal mortgage = context.getMortgageBalance(pre.id());
            if (mortgage != null && mortgage.signum() > 0) {
                taxableWealthBase = taxableWealthBase.subtract(mortgage);
            }
        }

        // Debts larger than the assets floor the base at zero instead of making it negative.
        return taxableWealthBase.max(BigDecimal.ZERO);
    }

    private void applyAnnualWealthTax(SimulatedUniverse universe, SimulationEngineContext context, SimulationSnapshot snapshot) {
        SwissRegulatoryParameters params = context.getRegulatoryParameters();
        BigDecimal taxableWealthBase = calculateTaxableWealthBase(universe, context, params);
        // Every persona id is passed to TaxService, which returns a single wealth tax amount for
        // the whole household base.
        Set<Long> involvedPersonaIds = universe.getPersonaStates().keySet();

        BigDecimal wealthTax = taxService.calculateWealthTaxFromIds(taxableWealthBase, involvedPersonaIds, params);

        if (wealthTax != null && wealthTax.signum() > 0) {
            context.updateClearingBalance(universe.getClearingBalance().subtract(wealthTax));
            context.registerOrganicDelta(wealthTax.negate());

            snapshot.setWealthTaxesPaid(wealthTax);

            context.registerJournaledTransaction(
                    SimulatedTransactionType.TAX,
                    wealthTax.negate(),
                    context.getPrimaryCashMemberId(),
                    "journal.fiscal.tax.wealth",
                    JournalCategory.FISCAL,
                    JournalTransactionType.FISCAL_TAX,
                    "Jährliche Vermögenssteuer auf Basis des steuerbaren Gesamtvermögens",
                    taxableWealthBase,
                    wealthTax,
                    null,
                    "TAX_ENGINE",
                    null,
                    null
            );
        }
    }

    /**
     * Charges each persona separately, using taxable wealth and pension income as the basis.
     */
    private void applyAnnualAHVContribution(SimulatedUniverse universe, SimulationEngineContext context, SimulationSnapshot snapshot) {
        SwissRegulatoryParameters params = context.getRegulatoryParameters();
        SimulationTaxState taxState = universe.getTaxState();

        BigDecimal totalCoupleSV = taxState.getAnnualSocialSecurityContributions();
        Set<Long> involvedPersonaIds = universe.getPersonaStates().keySet();
        boolean isMarried = isCoupleLike(universe);

        BigDecimal assets = calculateTaxableWealthBase(universe, context, params);
        BigDecimal totalPensionIncome = BigDecimal.ZERO;

        // For couples, wealth and the summed pension income are split evenly. For example, assets
        // of 800000 and pensions of 30000 and 20000 give each persona a basis of 400000 and 25000.
        if (isMarried) {
            assets = assets.divide(new BigDecimal("2"), 2, RoundingMode.HALF_UP);
            for (Long pId : involvedPersonaIds) {
                totalPensionIncome = totalPensionIncome.add(taxState.getAnnualPensionIncome(pId));
            }
        }

        for (Long personaId : involvedPersonaIds) {
            SimulatedPersonaState pState = universe.getPersonaStates().get(personaId);
            BigDecimal individualSV = taxState.getPersonaSocialSecurityContributions(personaId);

            // A persona is exempt either on its own social security contributions or, in a couple,
            // when the couple's total contributions are enough to exempt it.
            boolean isExempt = taxService.isIndividualExemptFromAHV(individualSV, params);
            if (isMarried && taxService.isCoupleExemptFromAHV(totalCoupleSV, params)) {
                isExempt = true;
            }

            // Only personas that TaxService deems subject to AHV on the current date, judged by
            // birth date and gender, are charged.
            if (!isExempt && taxService.isSubjectToAHVFromIds(personaId, pState.getPersona().birthDate(), pState.getPersona().gender(), context.getCurrentDate())
            ) {
                BigDecimal pensionBasis = isMarried
                        ? totalPensionIncome.divide(new BigDecimal("2"), 2, RoundingMode.HALF_UP)
                        : taxState.getAnnualPensionIncome(personaId);
                BigDecimal ahvNeContribution = taxService.calculateAhvNeContributionFromIds(assets, pensionBasis, personaId, pState.getPersona().gender(), params);

                if (ahvNeContribution.signum() > 0) {
                    context.updateClearingBalance(universe.getClearingBalance().subtract(ahvNeContribution));

                    context.registerOrganicDelta(ahvNeContribution.negate());

                    context.registerJournaledTransaction(
                            SimulatedTransactionType.TAX,
                            ahvNeContribution.negate(),
                            context.getPrimaryCashMemberId(),
                            "journal.fiscal.ahv.contribution",
                            JournalCategory.FISCAL,
                            JournalTransactionType.FISCAL_TAX,
                            "Jährlicher AHV-Beitrag für Nichterwerbstätige",
                            assets.add(pensionBasis),
                            ahvNeContribution,
                            null,
                            "TAX_ENGINE",
                            null,
                            null
                    );

                    // The charged amount is stored per persona in the context so that the income
                    // tax step of a later call can deduct it.
                    context.setCarriedOverAhvNeDeduction(personaId, ahvNeContribution);
                }
            }
        }
    }

    /**
     * Estimates the tax due if every BVG or 3a-qualified member balance were withdrawn, by summing
     * TaxService's withdrawal tax for each positive balance. A null universe or a null persona map
     * gives zero.
     */
    public BigDecimal calculateDeferredTaxLiability(SimulatedUniverse universe, SimulationEngineContext context, WithdrawalStrategyService withdrawalStrategy) {
        BigDecimal totalLiability = BigDecimal.ZERO;
        if (universe == null || universe.getPersonaStates() == null) return BigDecimal.ZERO;

        boolean isMarried = taxService.isCoupleLikeSimulated(
                universe.getPersonaStates().values().stream().map(SimulatedPersonaState::getPersona).filter(Objects::nonNull).toList()
        );

        for (SimulationMember member : universe.getMembers()) {
            if (member == null || member.getConfig() == null) continue;

            TaxClassification classification = member.getConfig().taxClassification();
            if (classification == TaxClassification.QUALIFIED_PENSION_PLAN
                || classification == TaxClassification.QUALIFIED_PENSION_PLAN_3A) {

                BigDecimal balance = member.getBalance();
                if (balance == null || balance.signum() <= 0) continue;

                // Each balance is passed to TaxService on its own, with zero as the second amount,
                // so balances are never combined before the tax is computed.
                BigDecimal liability = taxService.calculatePensionWithdrawalTax(balance, BigDecimal.ZERO, isMarried, context.getRegulatoryParameters());

                if (liability != null) {
                    totalLiability = totalLiability.add(liability);
                }
            }
        }
        // The result is always returned at scale 10, whatever scale TaxService returns.
        return totalLiability.setScale(10, RoundingMode.HALF_UP);
    }
}
