/*
 * Turns stored employment incomes, recurring streams and financial goals of a projection into an
 * ordered list of runtime cashflow records. Each simulated month it books those records against
 * the clearing account and portfolio balances held in the SimulationEngineContext. buildPipeline
 * loads the sources, buildPipelineFromSources removes duplicates and sorts them, and mapToRuntime
 * picks a goal, expense or income record for each one. processMonthlyCashflows then runs real
 * estate costs, then every time-active pipeline entry through retirement scaling, deductions and
 * booking, and books AHV rents last so that a couple limit can be applied to their sum. Balances,
 * tax totals and journal entries all live in the context passed in; the service itself keeps only
 * its injected collaborators.
 */
package ch.horizon.finance.service.cashflow;

import ch.horizon.core.model.Currency;
import ch.horizon.finance.dto.simulation.AnnuityCashflowSource;
import ch.horizon.finance.dto.simulation.SimulatedCashflow;
import ch.horizon.finance.dto.simulation.SimulatedEscalation;
import ch.horizon.finance.dto.simulation.SimulatedExpense;
import ch.horizon.finance.dto.simulation.SimulatedGoal;
import ch.horizon.finance.dto.simulation.SimulatedIncome;
import ch.horizon.finance.dto.simulation.SimulatedPersona;
import ch.horizon.finance.dto.simulation.SimulatedRealEstate;
import ch.horizon.finance.dto.simulation.SimulatedTargetPortfolio;
import ch.horizon.finance.dto.simulation.SimulatedTiming;
import ch.horizon.finance.dto.simulation.SimulatedTransactionType;
import ch.horizon.finance.dto.simulation.SimulatedUniverse;
import ch.horizon.finance.dto.simulation.SimulationMember;
import ch.horizon.finance.dto.simulation.SimulationSnapshot;
import ch.horizon.finance.dto.simulation.pension.SimulatedBvgConfig;
import ch.horizon.finance.model.cashflow.CashflowSource;
import ch.horizon.finance.model.cashflow.CashflowTiming;
import ch.horizon.finance.model.cashflow.EmploymentIncome;
import ch.horizon.finance.model.cashflow.EscalationParameters;
import ch.horizon.finance.model.cashflow.RecurringStream;
import ch.horizon.finance.model.cashflow.StreamCategory;
import ch.horizon.finance.model.pension.PensionFundConfiguration;
import ch.horizon.finance.model.pension.RetirementScalingMode;
import ch.horizon.finance.model.plan.FinancialGoal;
import ch.horizon.finance.model.plan.FinancialGoalType;
import ch.horizon.finance.model.projection.ProjectionPortfolio;
import ch.horizon.finance.service.plan.FinancialGoalService;
import ch.horizon.finance.service.simulation.FxEngine;
import ch.horizon.finance.service.simulation.SimulationEngineContext;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Verwaltet die forensische Cashflow-Pipeline und führt die monatliche
 * Simulation durch.
 */
@Service
public class CashflowOrchestratorService {

    /**
     * Repositories-style services used only by buildPipeline to load the raw sources; the FX
     * engine is used only by processCashflow for currency conversion.
     */
    private final RecurringStreamService recurringStreamService;
    private final FinancialGoalService financialGoalService;
    private final EmploymentIncomeService employmentIncomeService;
    private final FxEngine fxEngine;

    /**
     * Constructor injection by Spring; all four collaborators are stored as final fields and never
     * replaced afterwards.
     */
    public CashflowOrchestratorService(RecurringStreamService recurringStreamService,
                                       FinancialGoalService financialGoalService,
                                       EmploymentIncomeService employmentIncomeService,
                                       FxEngine fxEngine) {
        this.recurringStreamService = recurringStreamService;
        this.financialGoalService = financialGoalService;
        this.employmentIncomeService = employmentIncomeService;
        this.fxEngine = fxEngine;
    }

    /**
     * Baut die forensische Cashflow-Pipeline für die Projektion auf.
     *
     * @param projectionId Die ID der Projektion.
     * @param members      Die geladenen Portfolio-Mitglieder.
     * @return Liste der simulierten Cashflows.
     */
    public List<SimulatedCashflow> buildPipeline(Long projectionId, List<SimulationMember> members) {
        // The three lists are concatenated in a fixed order: employment incomes, then recurring
        // streams, then goals. Because the later sort is stable, this order decides which entry
        // runs first when two entries share the same execution priority.
        List<CashflowSource> raw = new ArrayList<>();
        raw.addAll(employmentIncomeService.findAllByProjection(projectionId));
        raw.addAll(recurringStreamService.findAllByProjection(projectionId));
        raw.addAll(financialGoalService.findAllByProjection(projectionId));

        return buildPipelineFromSources(raw, members);
    }

    /**
     * Überführt die rohen Cashflow-Quellen in die Runtime-Pipeline.
     * Dedupliziert die Cashflow-Quellen anhand ihrer eindeutigen Klasse und ID, um doppelte Auszahlungen/Einzahlungen zu verhindern.
     * Sortiert die Pipeline anschließend zwingend nach der Ausführungs-Priorität (executionPriority).
     *
     * @param sources Die rohen Cashflow-Quellen.
     * @param members Die geladenen Portfolio-Mitglieder.
     * @return Sortierte Liste der simulierten Cashflows.
     */
    public List<SimulatedCashflow> buildPipelineFromSources(List<CashflowSource> sources, List<SimulationMember> members) {
        // The output list holds one runtime record per distinct source, in ascending
        // executionPriority order.
        List<SimulatedCashflow> pipeline = new ArrayList<>();
        java.util.Set<String> seen = new java.util.HashSet<>();

        for (CashflowSource source : sources) {
            // The key combines the concrete class name with the ID, so an employment income and a
            // goal that share ID 7 both stay ("EmploymentIncome:7" and "FinancialGoal:7"). Two
            // objects of the same class with the same ID collapse into the first one seen. Two
            // sources of one class without an ID both produce "Class:null", so only the first of
            // them is kept.
            String key = source.getClass().getSimpleName() + ":" + source.getId();
            if (seen.add(key)) {
                pipeline.add(mapToRuntime(source));
            }
        }

        // List.sort is stable, so entries with equal priority keep their load order from the
        // concatenation above. The monthly loop walks the pipeline in exactly this order, which
        // matters because clearing balances and the accumulated monthly employment income change
        // from one entry to the next.
        pipeline.sort(Comparator.comparingInt(SimulatedCashflow::executionPriority));
        return pipeline;
    }

    /**
     * Copies everything the monthly simulation needs from a source into immutable runtime records,
     * so the simulation reads no entity objects afterwards. Goals are chosen first, then annuity
     * sources that carry a goal type, then any outflow becomes an expense, and everything else
     * becomes an income.
     */
    private SimulatedCashflow mapToRuntime(CashflowSource source) {
        CashflowTiming timing = source.getTiming();
        boolean isTaxDeductible = source.isTaxDeductible();
        // Only recurring streams, goals and annuity sources carry a household-expense flag; every
        // other source type defaults to false. The flag ends up only in SimulatedExpense records.
        boolean isHouseholdExpense = false;
        if (source instanceof RecurringStream rs) {
            isHouseholdExpense = rs.isHouseholdExpense();
        } else if (source instanceof FinancialGoal fg) {
            isHouseholdExpense = fg.isHouseholdExpense();
        } else if (source instanceof AnnuityCashflowSource as) {
            isHouseholdExpense = as.isHouseholdExpense();
        }

        // Defaults to true, which means net income and therefore no social security or BVG
        // deductions later. Goals and other source types keep this default; only employment
        // incomes, recurring streams and annuity sources can switch it off.
        boolean isNetIncome = true;
        if (source instanceof EmploymentIncome ei) {
            isNetIncome = ei.isNetIncome();
        } else if (source instanceof RecurringStream rs) {
            isNetIncome = rs.isNetIncome();
        } else if (source instanceof AnnuityCashflowSource as) {
            isNetIncome = as.isNetIncome();
        }

        BigDecimal amount = source.getAmount();
        EscalationParameters escalation = source.getEscalation();
        ProjectionPortfolio targetPortfolioEntity = source.getTargetProjectionPortfolio();

        SimulatedPersona unproxiedPersona = null;
        if (source.getPersona() != null) {
            // The persona copy carries an empty trailing list instead of the persona's own
            // collections, so runtime records hold only the scalar persona data listed here.
            unproxiedPersona = new SimulatedPersona(
                    source.getPersona().getId(),
                    source.getPersona().getLabel(),
                    source.getPersona().getBirthDate(),
                    source.getPersona().getTargetRetirementAge(),
                    source.getPersona().getGender(),
                    source.getPersona().getCivilStatus(),
                    source.getPersona().getTaxMultiplier(),
                    java.util.Collections.emptyList()
            );
        }

        SimulatedTargetPortfolio unproxiedPortfolio = null;
        if (targetPortfolioEntity != null) {
            // When the projection portfolio has no underlying portfolio, the copy falls back to
            // the name "Unknown", private-asset tax treatment and CHF. The persona ID is taken
            // from the source's persona, not from the portfolio, so it is null whenever the source
            // has no persona.
            unproxiedPortfolio = new SimulatedTargetPortfolio(
                    targetPortfolioEntity.getId(),
                    targetPortfolioEntity.getPortfolio() != null ? targetPortfolioEntity.getPortfolio().getName() : "Unknown",
                    targetPortfolioEntity.getPortfolio() != null ? targetPortfolioEntity.getPortfolio().getTaxClassification() : ch.horizon.finance.model.tax.TaxClassification.PRIVATE_ASSETS,
                    targetPortfolioEntity.getPortfolio() != null ? targetPortfolioEntity.getPortfolio().getCurrency() : ch.horizon.core.model.Currency.CHF,
                    unproxiedPersona != null ? unproxiedPersona.id() : null
            );
        }

        // Only the field that matches each trigger type is carried over: a DATE start keeps the
        // start date and drops the start age, an AGE start does the reverse. The end trigger works
        // the same way, so a stale date or age left on the entity cannot leak into the runtime
        // timing. A missing timing maps to null.
        SimulatedTiming simTiming = timing != null ? new SimulatedTiming(
                timing.getStartTriggerType(),
                timing.getStartTriggerType() == ch.horizon.finance.model.strategy.TimingTriggerType.DATE ? timing.getStartDate() : null,
                timing.getStartTriggerType() == ch.horizon.finance.model.strategy.TimingTriggerType.AGE ? timing.getStartAge() : null,
                timing.getEndTriggerType(),
                timing.getEndTriggerType() == ch.horizon.finance.model.strategy.TimingTriggerType.DATE ? timing.getEndDate() : null,
                timing.getEndTriggerType() == ch.horizon.finance.model.strategy.TimingTriggerType.AGE ? timing.getEndAge() : null,
                timing.isOneTimeEvent(),
                timing.isActiveAfterRetirement(),
                timing.getScalingMode()
        ) : null;

        SimulatedEscalation simEscalation = escalation != null ? new SimulatedEscalation(
                escalation.isInflationLinked(),
                escalation.getGrowthRate()
        ) : null;

        // The currency is passed on as its enum name, and a missing currency becomes "CHF".
        // processCashflow later turns this string back into a Currency with valueOf.
        String currencyCode = source.getCurrency() != null ? source.getCurrency().name() : "CHF";

        // Every FinancialGoal becomes a SimulatedGoal, whether it is an inflow or an outflow. The
        // isOutflow flag is passed as the last argument instead of selecting the record type.
        if (source instanceof FinancialGoal fg) {
            return new SimulatedGoal(
                    source.getId(),
                    source.getName(),
                    currencyCode,
                    unproxiedPersona,
                    simTiming,
                    amount,
                    simEscalation,
                    source.getPriority(),
                    source.getExecutionPriority(),
                    source.getCategory(),
                    unproxiedPortfolio,
                    isNetIncome,
                    isTaxDeductible,
                    source.isLinkedToRetirement(),
                    source.getRetirementScalingMode(),
                    source.getLinkedEntityId(),
                    fg.getGoalType(),
                    source.isOutflow()
            );
        }

        // Annuity sources with a goal type follow the same goal mapping; annuity sources without
        // one fall through to the expense or income branches below.
        if (source instanceof AnnuityCashflowSource as && as.goalType() != null) {
            return new SimulatedGoal(
                    source.getId(),
                    source.getName(),
                    currencyCode,
                    unproxiedPersona,
                    simTiming,
                    amount,
                    simEscalation,
                    source.getPriority(),
                    source.getExecutionPriority(),
                    source.getCategory(),
                    unproxiedPortfolio,
                    isNetIncome,
                    isTaxDeductible,
                    source.isLinkedToRetirement(),
                    source.getRetirementScalingMode(),
                    source.getLinkedEntityId(),
                    as.goalType(),
                    source.isOutflow()
            );
        }

        // Non-goal outflows become expenses and carry the household-expense flag. They never
        // receive a BVG configuration.
        if (source.isOutflow()) {
            return new SimulatedExpense(
                    source.getId(),
                    source.getName(),
                    currencyCode,
                    unproxiedPersona,
                    simTiming,
                    amount,
                    simEscalation,
                    source.getPriority(),
                    source.getExecutionPriority(),
                    source.getCategory(),
                    unproxiedPortfolio,
                    isNetIncome,
                    isTaxDeductible,
                    source.isLinkedToRetirement(),
                    source.getRetirementScalingMode(),
                    source.getLinkedEntityId(),
                    isHouseholdExpense
            );
        }

        // Employment status comes either from the source type or from the annuity's own flag.
        // calculateDeductions later uses it to apply social security and BVG deductions and to
        // record employment income for tax.
        boolean isEmployment = source instanceof EmploymentIncome || (source instanceof AnnuityCashflowSource as && as.isEmploymentIncome());

        PensionFundConfiguration pensionConfig = null;
        if (source instanceof EmploymentIncome ei) {
            pensionConfig = ei.getPensionFundConfiguration();
        } else if (source instanceof AnnuityCashflowSource as) {
            pensionConfig = as.pensionFundConfiguration();
        }

        SimulatedBvgConfig bvgConfig = null;
        if (pensionConfig != null) {
            // Only the target portfolio ID is kept, so the BVG savings contribution can be
            // credited to that portfolio balance without holding on to the entity.
            Long targetId = pensionConfig.getTargetProjectionPortfolio() != null ? pensionConfig.getTargetProjectionPortfolio().getId() : null;
            bvgConfig = new SimulatedBvgConfig(
                    pensionConfig.getMode(),
                    pensionConfig.getInsuredSalaryBasis(),
                    pensionConfig.isApplyCoordinationDeduction(),
                    pensionConfig.getCustomRateAge25to34(),
                    pensionConfig.getCustomRateAge35to44(),
                    pensionConfig.getCustomRateAge45to54(),
                    pensionConfig.getCustomRateAge55to65(),
                    targetId,
                    pensionConfig.getEmployerContributionFactor()
            );
        }

        return new SimulatedIncome(
                source.getId(),
                source.getName(),
                currencyCode,
                unproxiedPersona,
                simTiming,
                amount,
                simEscalation,
                source.getPriority(),
                source.getExecutionPriority(),
                source.getCategory(),
                unproxiedPortfolio,
                isNetIncome,
                isTaxDeductible,
                source.isLinkedToRetirement(),
                source.getRetirementScalingMode(),
                source.getLinkedEntityId(),
                isEmployment,
                bvgConfig
        );
    }

    /**
     * Führt die monatliche Abwicklung aller aktiven Cashflows durch.
     * Bucht zunächst die Liegenschaften, dann alle aktiven Cashflows in Pipeline-Reihenfolge
     * und zuletzt die AHV-Renten (inkl. Rententopf-Limit-Prüfung bei Paaren).
     *
     * @param context  Aktueller Simulationskontext.
     * @param snapshot Der Momentanwert-Snapshot zur Statistik-Erfassung.
     */
    public void processMonthlyCashflows(SimulationEngineContext context,
                                         SimulationSnapshot snapshot) {
        // 1. First, process Real Estate cashflows (dependent values/amortizations)
        BigDecimal totalMonthlyAhvRent = BigDecimal.ZERO;
        // AHV rents are collected here during the loop and booked only after all other entries,
        // because the couple limit needs the month's total before any single rent can be booked.
        java.util.List<AhvRentItem> ahvRentItems = new java.util.ArrayList<>();

        // Real estate costs run before the pipeline, so mortgage interest, maintenance and
        // amortization are already taken from the clearing balance when the regular cashflows are
        // booked.
        processRealEstateCashflows(context, snapshot);

        // 2. Then, process all other active generic cashflows
        for (SimulatedCashflow source : context.getPipeline()) {
            // Entries outside their start and end triggers are skipped before any amount is
            // computed, so they produce no deductions, tax records or journal entries.
            if (!source.isTimeActive(context.getCurrentDate(), context)) {
                continue;
            }

            BigDecimal grossAmount = source.calculateAmount(context.getCurrentDate(), context);
            if (grossAmount.signum() == 0) {
                continue;
            }

            // Scaling can turn a non-zero amount into zero, for example a proportional stream at a
            // retirement degree of 0, so zero is checked a second time to skip deductions and
            // booking.
            grossAmount = applyRetirementScaling(source, grossAmount, context);
            if (grossAmount.signum() == 0) {
                continue;
            }

            // calculateDeductions also records tax income, social security and BVG state as a side
            // effect, so it runs once per active entry and before any booking.
            BigDecimal deductions = calculateDeductions(grossAmount, source, context);
            BigDecimal netAmount = grossAmount.subtract(deductions);

            SimulatedTargetPortfolio targetPortfolio = source.targetPortfolio();

            // AHV rents leave the loop here: their net amount is only remembered for the deferred
            // booking further down.
            if (source.category() == StreamCategory.AHV_RENT) {
                totalMonthlyAhvRent = totalMonthlyAhvRent.add(netAmount);
                ahvRentItems.add(new AhvRentItem(source, netAmount, targetPortfolio));
                continue;
            }

            // A debt-amortization goal with a target portfolio pays down that member's negative
            // balance directly. If no member matches the target ID, it falls through to an
            // ordinary booking. The absolute value is passed, so the size of the payment counts,
            // not its sign.
            if (targetPortfolio != null && source instanceof SimulatedGoal goal && goal.goalType() == FinancialGoalType.DEBT_AMORTIZATION) {
                SimulationMember targetMember = findMemberByProjectionPortfolioId(context, targetPortfolio.id());
                if (targetMember != null) {
                    processAmortization(context, netAmount.abs(), targetMember, source, snapshot);
                    continue;
                }
            }
            processCashflow(context, netAmount, targetPortfolio, source, snapshot);
        }

        // 3. Apply AHV Rententopf limits and process AHV rents
        if (totalMonthlyAhvRent.signum() > 0) {
            // The limit applies only when the universe counts as a couple; a single person's rents
            // are booked in full.
            boolean isMarried = isCoupleLike(context.getUniverse());

            boolean limitReached = false;
            if (isMarried) {
                BigDecimal maxAhvRent = context.getRegulatoryParameters().ahvMaxRentCoupleMonthly();
                if (totalMonthlyAhvRent.compareTo(maxAhvRent) > 0) {
                    limitReached = true;

                    // The factor keeps 10 decimal places and rounds down. For example, with a
                    // maximum of 3000 and rents of 2500 and 1500 (4000 in total), the factor is
                    // 0.75 and the rents become 1875.00 and 1125.00, which add up to exactly
                    // 3000.00.
                    BigDecimal reductionFactor = maxAhvRent.divide(totalMonthlyAhvRent, 10, RoundingMode.DOWN);
                    for (AhvRentItem item : ahvRentItems) {
                        BigDecimal reducedAmount = item.amount.multiply(reductionFactor).setScale(2, RoundingMode.HALF_UP);
                        processCashflow(context, reducedAmount, item.targetPortfolio, item.source, snapshot);
                        // The tax state took the uncapped rent; only the capped amount is taxable.
                        if (item.source.persona() != null) {
                            // The difference is negative: in the example, 1875.00 − 2500 adds −625
                            // to that persona's AHV income.
                            context.getTaxState().addAhvIncome(item.source.persona().id(), reducedAmount.subtract(item.amount));
                        }
                    }
                }
            }

            // At or below the limit, or for non-couples, each AHV rent is booked with its full net
            // amount in the order it was collected.
            if (!limitReached) {
                for (AhvRentItem item : ahvRentItems) {
                    processCashflow(context, item.amount, item.targetPortfolio, item.source, snapshot);
                }
            }
        }
    }

    /**
     * Berechnet die Abzüge (Sozialversicherung AHV/ALV, BVG/2. Säule),
     * bucht die BVG-Sparbeiträge und erfasst die steuerlich relevanten Einkommen und Abzüge.
     */
    private BigDecimal calculateDeductions(BigDecimal grossAmount, SimulatedCashflow source, SimulationEngineContext context) {
        // Zero or negative amounts get no deductions and are not recorded as income. Negative
        // deductible amounts register their absolute value as a tax deduction.
        if (grossAmount == null || grossAmount.signum() <= 0) {
            // Only the deductible flag and a persona are needed here; the category plays no part
            // in this case.
            if (grossAmount != null && grossAmount.signum() < 0 && source.isTaxDeductible() && source.persona() != null) {
                context.getTaxState().addTaxDeduction(source.persona().id(), grossAmount.abs());
            }
            return BigDecimal.ZERO;
        }

        BigDecimal totalDeduction = BigDecimal.ZERO;
        SimulatedPersona persona = source.persona();
        Long personaId = persona != null ? persona.id() : null;
        StreamCategory cat = source.category();
        boolean isEmployment = (source instanceof SimulatedIncome inc && inc.isEmploymentIncome());

        // 1. Social Security Deductions (AHV/ALV)
        if (((cat != null && cat.isSocialSecuritySubject()) || isEmployment) && !source.isNetIncome()) {
            // The amount already paid is the gross employment income accumulated so far this
            // month. It is read before step 3 adds this source, so a second employment income in
            // the same month is computed against the first one's total.
            boolean isRetired = persona != null && context.isRetired(personaId);
            BigDecimal monthlyAlreadyPaid = personaId != null ? context.getMonthlyEmploymentIncome(personaId) : BigDecimal.ZERO;

            // The third argument is always false from this call site; the retirement state is
            // passed so the context can treat retired personas differently.
            BigDecimal svDeduction = context.calculateSocialSecurityDeduction(grossAmount, monthlyAlreadyPaid, false, isRetired);
            totalDeduction = totalDeduction.add(svDeduction);
            if (personaId != null) {
                // Contributions are tracked per persona, so a source without a persona still
                // reduces the net amount but is not attributed to anyone.
                context.addSocialSecurityContribution(personaId, svDeduction);
            }

            if (svDeduction.signum() > 0) {
                context.logJournalEntry(
                        ch.horizon.finance.dto.simulation.JournalCategory.FISCAL,
                        ch.horizon.finance.dto.simulation.JournalTransactionType.SOCIAL_SECURITY,
                        "journal.fiscal.social_security",
                        "Sozialversicherungs-Abzug (AHV/ALV)",
                        grossAmount,
                        svDeduction,
                        grossAmount.subtract(svDeduction),
                        source.id(),
                        source.name(),
                        null,
                        persona != null ? persona.name() : "Unbekannt"
                );
            }
        }

        // 2. BVG / Second Pillar Deductions
        if (source instanceof SimulatedIncome income && (income.isEmploymentIncome() && income.bvgConfig() != null && persona != null && !source.isNetIncome())) {
            SimulatedBvgConfig simBvg = income.bvgConfig();
            if (simBvg.mode() != ch.horizon.finance.model.pension.BvgContributionMode.NONE) {
                int age = context.getAge(persona.id());
                BigDecimal bvgDeduction = context.calculateBvgContribution(grossAmount, age, simBvg);
                totalDeduction = totalDeduction.add(bvgDeduction);
                context.addBvgContribution(persona.id(), bvgDeduction);

                if (bvgDeduction.signum() > 0) {
                    // A missing employer factor means the employer matches the employee part 1:1.
                    // For example, an employee deduction of 400.00 with factor 1.5 gives an
                    // employer part of 600.00 and a credit of 1000.00 to the target portfolio.
                    BigDecimal employerFactor = simBvg.employerContributionFactor() != null ? simBvg.employerContributionFactor() : BigDecimal.ONE;
                    BigDecimal employerPart = bvgDeduction.multiply(employerFactor).setScale(2, java.math.RoundingMode.HALF_UP);
                    BigDecimal totalContribution = bvgDeduction.add(employerPart);

                    if (simBvg.targetPortfolioId() != null) {
                        // The target portfolio balance is raised directly. The clearing account is
                        // untouched, because the employee part is already withheld from the net
                        // amount that gets booked later.
                        BigDecimal currentBalance = context.getPortfolioBalance(simBvg.targetPortfolioId());
                        context.updatePortfolioBalance(simBvg.targetPortfolioId(), currentBalance.add(totalContribution));

                        context.registerJournaledTransaction(
                                SimulatedTransactionType.INVESTMENT,
                                totalContribution,
                                simBvg.targetPortfolioId(),
                                String.format("BVG-Sparbeitrag (Total: AN %.2f + AG %.2f)", bvgDeduction, employerPart),
                                ch.horizon.finance.dto.simulation.JournalCategory.FISCAL,
                                ch.horizon.finance.dto.simulation.JournalTransactionType.PORTFOLIO_DEPOSIT,
                                "Automatisierte Gutschrift des totalen BVG-Beitrags (AN-Abzug + AG-Matching)",
                                totalContribution,
                                BigDecimal.ZERO,
                                source.id(),
                                "BVG",
                                null,
                                null
                        );
                    } else {
                        // Without a target portfolio the contribution is only journaled: no
                        // balance changes, although the employee part is still deducted from the
                        // net amount.
                        context.logJournalEntry(
                                ch.horizon.finance.dto.simulation.JournalCategory.FISCAL,
                                ch.horizon.finance.dto.simulation.JournalTransactionType.PORTFOLIO_DEPOSIT,
                                "journal.fiscal.bvg_contribution",
                                "Pensionskassen-Beitrag (BVG - kein Zielportfolio)",
                                grossAmount,
                                totalContribution,
                                BigDecimal.ZERO,
                                source.id(),
                                source.name(),
                                null,
                                persona.name()
                        );
                    }
                }
            }
        }

        // 3. Tax Tracking (Income, Deductions)
        if (personaId != null && ((cat != null && cat.isTaxableIncome()) || isEmployment)) {
            // Tax income is split by category. AHV rents go to AHV income, which
            // processMonthlyCashflows later corrects downward when the couple limit applies. BVG
            // and private rents go to pension income, and everything else goes to taxable income.
            if (cat == StreamCategory.AHV_RENT) {
                context.getTaxState().addAhvIncome(personaId, grossAmount);
            } else if (cat == StreamCategory.BVG_RENT || cat == StreamCategory.PRIVATE_RENT) {
                context.getTaxState().addPensionIncome(personaId, grossAmount);
            } else {
                // Normales Einkommen (BRUTTO wird für die Steuer-Berechnung herangezogen!)
                if (isEmployment) {
                    // Brutto-Lohn des Monats kumulieren (Basis für weitere SV-Abzüge)
                    context.addMonthlyEmploymentIncome(personaId, grossAmount);
                    // Employment income is recorded twice, as employment income and as taxable
                    // income, so the tax state can both compute totals and apply
                    // employment-specific rules.
                    context.getTaxState().addEmploymentIncome(personaId, grossAmount);
                    context.getTaxState().addTaxableIncome(personaId, grossAmount);
                } else {
                    context.getTaxState().addTaxableIncome(personaId, grossAmount);
                }
            }
        }

        if (source.isTaxDeductible() && personaId != null) {
            // Positive deductible amounts are recorded at their gross value, in addition to any
            // income recorded above.
            context.getTaxState().addTaxDeduction(personaId, grossAmount);
        }

        // Only social security and the employee BVG part are returned. The caller subtracts them
        // from the gross amount to get the amount it books.
        return totalDeduction;
    }

    /**
     * Führt eine Tilgungszahlung (Amortisation) direkt auf dem Debitoren-Kredit durch,
     * wodurch der Saldo (von negativ zu 0) wandert.
     */
    private void processAmortization(SimulationEngineContext context, BigDecimal amount, SimulationMember targetMember, SimulatedCashflow source, SimulationSnapshot snapshot) {
        // The caller passes an absolute value, so this guard only stops zero and null payments.
        if (amount == null || amount.signum() <= 0) {
            return;
        }

        // Netto-Saldo Tilgungsdaten mutieren (negativ zu 0 bewegen)
        // The debt moves toward zero and is capped at zero. For example, -5000 plus 2000 gives
        // -3000, and any payment larger than the debt gives 0. Only the part that reduces the
        // debt is debited from the clearing account.
        BigDecimal newBalance = targetMember.getBalance().add(amount).min(BigDecimal.ZERO);
        // Paid is the actual reduction of the debt. For example, a balance of −1500 with a payment
        // of 2000 gives a new balance of 0 and a payment of 1500, and only that 1500 leaves the
        // clearing account.
        BigDecimal paid = newBalance.subtract(targetMember.getBalance()).max(BigDecimal.ZERO);
        context.updateClearingBalance(context.getClearingBalance().subtract(paid));
        // The balance is written under the member config's ID; when the config has no ID, only the
        // clearing account changes.
        if (targetMember.getConfig().id() != null) {
            context.updatePortfolioBalance(targetMember.getConfig().id(), newBalance);
        }

        // Tilgungs-Transaction journaling
        context.registerJournaledTransaction(
                SimulatedTransactionType.CASHFLOW,
                paid.negate(),
                targetMember.getId(),
                source.name(),
                ch.horizon.finance.dto.simulation.JournalCategory.LIQUIDITY,
                ch.horizon.finance.dto.simulation.JournalTransactionType.DEBT_REDUCTION,
                "Amortisation Hypothek / Schuldentilgung",
                paid,
                BigDecimal.ZERO,
                source.id(),
                "AMORTIZATION",
                null,
                null
        );
    }

    /**
     * Verbucht die Cashflows entweder auf dem Verrechnungskonto
     * oder direkt auf den Portfolios. Nimmt Fremdwährungsumrechnungen vor.
     */
    private void processCashflow(SimulationEngineContext context, BigDecimal amount, SimulatedTargetPortfolio targetPortfolio, SimulatedCashflow source, SimulationSnapshot snapshot) {
        // MULTI-CURRENCY CONVERSION
        BigDecimal convertedAmount = amount;
        // The source currency falls back to CHF, and the target currency is the portfolio's
        // currency or, without one, the scenario currency. If both match by enum name, the amount
        // is booked without conversion.
        String sourceCurrencyCode = source != null && source.currency() != null ? source.currency() : "CHF";
        Currency targetCurrency = targetPortfolio != null && targetPortfolio.currency() != null
                ? targetPortfolio.currency() : context.getScenario().currency();

        if (!sourceCurrencyCode.equals(targetCurrency.name())) {
            try {
                // The FX engine converts using both the simulation start date and the current
                // month, together with the scenario.
                convertedAmount = fxEngine.convert(
                        amount,
                        Currency.valueOf(sourceCurrencyCode),
                        targetCurrency,
                        context.getStartDate(),
                        context.getCurrentDate(),
                        context.getScenario()
                );
            } catch (IllegalArgumentException ex) {
                // Fallback to the exchange rate of the market provider
                BigDecimal fxRate = context.getMarketProvider().getExchangeRate(sourceCurrencyCode, targetCurrency.name());
                // A warning is journaled when the fallback rate is exactly 1 between two different
                // currencies, because the amount would then be booked unconverted.
                if (fxRate != null && java.math.BigDecimal.ONE.compareTo(fxRate) == 0 && !sourceCurrencyCode.equalsIgnoreCase(targetCurrency.name())) {
                    context.logEvent(
                            ch.horizon.finance.dto.simulation.JournalCategory.LIQUIDITY,
                            "journal.warning.fx_fallback",
                            amount,
                            sourceCurrencyCode + "/" + targetCurrency.name()
                    );
                }
                convertedAmount = amount.multiply(fxRate);
            }
        }

        // Rounding to cents happens once, after conversion, so balances and journal amounts agree
        // to the cent.
        BigDecimal finalAmount = convertedAmount.setScale(2, RoundingMode.HALF_UP);

        // Bookings: route to clearing account or target portfolio
        ch.horizon.finance.dto.simulation.JournalCategory jCat = ch.horizon.finance.dto.simulation.JournalCategory.LIQUIDITY;
        // The direction of the entry comes only from the source's outflow flag, not from the sign
        // of the amount: an outflow is journaled as an expense and a withdrawal even if its amount
        // is positive.
        ch.horizon.finance.dto.simulation.JournalTransactionType jType = source.isOutflow()
                ? ch.horizon.finance.dto.simulation.JournalTransactionType.CASHFLOW_EXPENSE
                : ch.horizon.finance.dto.simulation.JournalTransactionType.CASHFLOW_INCOME;
        SimulatedTransactionType tType = source.isOutflow()
                ? SimulatedTransactionType.WITHDRAWAL
                : SimulatedTransactionType.INVESTMENT;

        // A target equal to the primary cash member is treated like having no target, so those
        // amounts go through the clearing account in the else branch.
        if (targetPortfolio != null && !targetPortfolio.id().equals(context.getPrimaryCashMemberId())) {
            SimulationMember member = findMemberByProjectionPortfolioId(context, targetPortfolio.id());
            if (member != null) {
                // The new balance is the member's balance plus the converted amount. Only positive
                // amounts into a pillar 3a portfolio count as 3a contributions for the portfolio's
                // persona.
                context.updatePortfolioBalance(targetPortfolio.id(), member.getBalance().add(finalAmount));
                if (targetPortfolio.taxClassification() == ch.horizon.finance.model.tax.TaxClassification.QUALIFIED_PENSION_PLAN_3A && finalAmount.signum() > 0) {
                    context.getTaxState().add3aContribution(targetPortfolio.personaId(), finalAmount);
                }

                // The journal keeps the converted amount as the booked value and the unconverted
                // amount as the reference value.
                context.registerJournaledTransaction(
                        tType,
                        finalAmount,
                        targetPortfolio.id(),
                        source.name(),
                        jCat,
                        jType,
                        "Wiederkehrender Cashflow direkt auf Ziel-Portfolio",
                        amount,
                        BigDecimal.ZERO,
                        source.id(),
                        "CASHFLOW",
                        null,
                        null
                );
            }
        } else {
            // Clearing-account bookings carry the sign of the amount, so negative expense amounts
            // lower the balance.
            context.updateClearingBalance(context.getClearingBalance().add(finalAmount));
            context.registerJournaledTransaction(
                    tType,
                    finalAmount,
                    context.getPrimaryCashMemberId(),
                    source.name(),
                    jCat,
                    jType,
                    "Wiederkehrender Cashflow auf Verrechnungskonto",
                    amount,
                    BigDecimal.ZERO,
                    source.id(),
                    "CASHFLOW",
                    null,
                    null
            );
        }
    }

    /**
     * Führt monatliche Verbuchungen bei Immobilien durch:
     * 1. Imputed Rental Value (EIM): Eigenmietwert als steuerbares Einkommen
     * 2. Debit Interest: Hypothekarzins (Netto-Saldo sinkt)
     * 3. Maintenance: Laufende Wartungskosten (Netto-Saldo sinkt)
     * 4. Voluntary Amortization: Hypothekentilgung (Hypothek sinkt, Verrechnungskonto wird belastet)
     */
    private void processRealEstateCashflows(SimulationEngineContext context, SimulationSnapshot snapshot) {
        // Each property is handled independently in four steps: imputed rental value, mortgage
        // interest, maintenance and amortization. Interest, maintenance and amortization are taken
        // from the clearing account.
        for (SimulatedRealEstate pre : context.getRealEstates()) {
            // 0. PLANNED SALE
            if (pre.plannedSaleAge() != null && pre.ownerId() != null) {
                // A property stops producing entries once the owner's age reaches the planned sale
                // age. A property without an owner or without a sale age is always processed.
                int currentAge = context.getAge(pre.ownerId());
                if (currentAge >= pre.plannedSaleAge()) {
                    // Property sold once the planned sale age is reached, skip monthly costs/values
                    continue;
                }
            }

            // 1. IMPUTED RENTAL VALUE (EIM) - nur beim Besitzer steuerlich erfasst
            BigDecimal currentImputedRentalValue = pre.imputedRentalValue();
            // Without an escalation, the base imputed rental value is used every month unchanged.
            if (pre.rentalEscalation() != null) {
                currentImputedRentalValue = ch.horizon.finance.model.util.FinanceMathUtil.calculateEscalatedAmount(
                        pre.imputedRentalValue(),
                        pre.rentalEscalation().inflationLinked(),
                        pre.rentalEscalation().growthRate(),
                        context.getInflationRate(),
                        context.getStartDate(),
                        context.getCurrentDate()
                );
            }

            // One twelfth kept to 10 decimal places, shared by all four steps. For example, an
            // annual imputed rental value of 24000 gives 1999.9999992 per month, recorded without
            // rounding.
            BigDecimal monthlyFactor = BigDecimal.valueOf(1)
                    .divide(BigDecimal.valueOf(12), 10, RoundingMode.HALF_UP);
            BigDecimal monthlyRent = (currentImputedRentalValue != null)
                    ? currentImputedRentalValue.multiply(monthlyFactor)
                    : BigDecimal.ZERO;

            if (monthlyRent.signum() > 0 && pre.ownerId() != null) {
                // Imputed rental value only raises the owner's taxable base; no money moves.
                context.getTaxState().addImputedRentalValue(pre.ownerId(), monthlyRent);
            }

            // 2. DEBIT INTEREST
            BigDecimal mortgage = context.getMortgageBalance(pre.id());
            if (mortgage != null && pre.mortgageInterestRate() != null) {
                // The rate is a percentage per year. For example, 600000 at 1.5 gives 9000 per
                // year and 749.9999997 per month, which is booked as 750.00.
                BigDecimal monthlyInterest = mortgage.multiply(pre.mortgageInterestRate())
                        .divide(BigDecimal.valueOf(100), 10, RoundingMode.HALF_UP)
                        .multiply(monthlyFactor);

                if (monthlyInterest.signum() > 0) {
                    BigDecimal finalInterest = monthlyInterest.setScale(2, RoundingMode.HALF_UP);
                    context.updateClearingBalance(context.getClearingBalance().subtract(finalInterest));
                    // Interest and maintenance are registered as organic deltas and reduce the
                    // clearing balance.
                    context.registerOrganicDelta(finalInterest.negate());
                    snapshot.setDebitInterestPaid(snapshot.getDebitInterestPaid().add(finalInterest));

                    context.registerJournaledTransaction(
                            SimulatedTransactionType.CASHFLOW,
                            finalInterest.negate(),
                            context.getPrimaryCashMemberId(),
                            "journal.realestate.mortgage_interest",
                            ch.horizon.finance.dto.simulation.JournalCategory.LIQUIDITY,
                            ch.horizon.finance.dto.simulation.JournalTransactionType.DEBIT_INTEREST,
                            "Hypothekarzins für: " + pre.name(),
                            mortgage,
                            finalInterest,
                            pre.id(),
                            "REAL_ESTATE_ENGINE",
                            null,
                            null
                    );

                    if (pre.ownerId() != null) {
                        // The booked interest is recorded as the owner's interest expense for tax.
                        context.getTaxState().addInterestExpense(pre.ownerId(), finalInterest);
                    }
                }
            }

            // 3. MAINTENANCE COSTS (steuerlich abziehbar)
            if (pre.maintenanceRate() != null) {
                // Maintenance is a yearly percentage of the current market value, not of the
                // purchase price or the mortgage.
                BigDecimal marketValue = context.getRealEstateValue(pre.id());
                BigDecimal monthlyMaintenance = marketValue.multiply(pre.maintenanceRate())
                        .divide(BigDecimal.valueOf(100), 10, RoundingMode.HALF_UP)
                        .multiply(monthlyFactor);

                if (monthlyMaintenance.signum() > 0) {
                    BigDecimal finalMaintenance = monthlyMaintenance.setScale(2, RoundingMode.HALF_UP);
                    context.updateClearingBalance(context.getClearingBalance().subtract(finalMaintenance));
                    context.registerOrganicDelta(finalMaintenance.negate());

                    context.registerJournaledTransaction(
                            SimulatedTransactionType.CASHFLOW,
                            finalMaintenance.negate(),
                            context.getPrimaryCashMemberId(),
                            "journal.realestate.maintenance",
                            ch.horizon.finance.dto.simulation.JournalCategory.LIQUIDITY,
                            ch.horizon.finance.dto.simulation.JournalTransactionType.CASHFLOW_EXPENSE,
                            "Unterhaltskosten für: " + pre.name(),
                            marketValue,
                            finalMaintenance,
                            pre.id(),
                            "REAL_ESTATE_ENGINE",
                            null,
                            null
                    );

                    // Unterhaltskosten sind steuerlich abzugsfähig
                    if (pre.ownerId() != null) {
                        context.getTaxState().addTaxDeduction(pre.ownerId(), finalMaintenance);
                    }
                }
            }

            // 4. VOLUNTARY AMORTIZATION (Hypothek tilgen)
            if (pre.amortizationRate() != null && mortgage != null) {
                // Amortization uses a yearly percentage of the mortgage balance read above, spread
                // over twelve months.
                BigDecimal monthlyAmortization = mortgage.multiply(pre.amortizationRate())
                        .divide(BigDecimal.valueOf(100), 10, RoundingMode.HALF_UP)
                        .multiply(monthlyFactor);

                if (monthlyAmortization.signum() > 0) {
                    // Capped at the remaining mortgage, so the balance cannot go below zero.
                    // Unlike interest and maintenance, this step registers no organic delta.
                    BigDecimal finalAmortization = monthlyAmortization.min(mortgage).setScale(2, RoundingMode.HALF_UP);
                    context.updateClearingBalance(context.getClearingBalance().subtract(finalAmortization));

                    // Hypothek reduzieren
                    context.updateMortgageBalance(pre.id(), mortgage.subtract(finalAmortization));

                    // The member ID passed here is the fixed value −1L rather than the primary
                    // cash member ID that the interest and maintenance entries use.
                    context.registerJournaledTransaction(
                            SimulatedTransactionType.CASHFLOW,
                            finalAmortization.negate(),
                            -1L,
                            "journal.realestate.amortization",
                            ch.horizon.finance.dto.simulation.JournalCategory.LIQUIDITY,
                            ch.horizon.finance.dto.simulation.JournalTransactionType.DEBT_REDUCTION,
                            "Amortisation Hypothek für: " + pre.name(),
                            mortgage,
                            finalAmortization,
                            pre.id(),
                            "REAL_ESTATE_ENGINE",
                            null,
                            null
                    );
                }
            }
        }
    }

    /**
     * Couple-like means exactly two persona states, both married or in a registered partnership.
     * Any other count, or a missing persona, turns the AHV limit off.
     */
    private boolean isCoupleLike(SimulatedUniverse universe) {
        return universe != null && universe.getPersonaStates() != null && universe.getPersonaStates().size() == 2
                && universe.getPersonaStates().values().stream()
                .allMatch(p -> p.getPersona() != null && (p.getPersona().civilStatus() == ch.horizon.finance.model.persona.CivilStatus.MARRIED
                        || p.getPersona().civilStatus() == ch.horizon.finance.model.persona.CivilStatus.REGISTERED_PARTNERSHIP));
    }

    /**
     * Scales an amount by the persona's retirement degree from the context. For example, at degree
     * 0.4 a proportional amount of 1000 becomes 400, and an inverse-proportional one becomes 600.
     * No mode, NONE, other modes, or a source without a persona leave the amount unchanged.
     */
    private BigDecimal applyRetirementScaling(SimulatedCashflow source, BigDecimal amount, SimulationEngineContext context) {
        RetirementScalingMode mode = source.retirementScalingMode();
        if (mode == null || mode == RetirementScalingMode.NONE || source.persona() == null) {
            return amount;
        }
        BigDecimal degree = context.getRetirementDegree(source.persona().id());

        if (mode == RetirementScalingMode.PROPORTIONAL) {
            return amount.multiply(degree);
        }
        if (mode == RetirementScalingMode.INVERSE_PROPORTIONAL) {
            return amount.multiply(BigDecimal.ONE.subtract(degree));
        }
        return amount;
    }

    /**
     * Linear search over the members by ID; the first match wins, and null means no member has
     * that projection portfolio ID.
     */
    private SimulationMember findMemberByProjectionPortfolioId(SimulationEngineContext context, Long projectionPortfolioId) {
        return context.getSimulationMembers().stream()
                .filter(m -> m.getId().equals(projectionPortfolioId))
                .findFirst()
                .orElse(null);
    }

    /**
     * Keeps an AHV rent's source, its net amount after deductions, and its target, so that
     * processMonthlyCashflows can book it after the loop, scaled or in full.
     */
    private record AhvRentItem(
            SimulatedCashflow source,
            BigDecimal amount,
            SimulatedTargetPortfolio targetPortfolio
    ) {}
}
