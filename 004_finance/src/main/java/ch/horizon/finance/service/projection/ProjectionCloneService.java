/*
 * Deep-copies a projection into a new, separately persisted projection within one transaction.
 * Scalar settings and references to shared entities such as the scenario, plan, portfolios,
 * personas and real estate are handed over as they are. Embedded parameter objects are rebuilt
 * field by field. As cloned members are saved, a map from each source member id to its clone is
 * filled. That map then re-points every reference to a member: reinvestment targets, liquidation
 * targets, cashflow targets and pension fund targets. The clone is saved first so child rows can
 * refer to it, and saved again at the end once its collections and primary cash member are set.
 */
package ch.horizon.finance.service.projection;

import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.model.cashflow.CashflowDefinition;
import ch.horizon.finance.model.cashflow.CashflowTiming;
import ch.horizon.finance.model.cashflow.EmploymentIncome;
import ch.horizon.finance.model.cashflow.EscalationParameters;
import ch.horizon.finance.model.cashflow.RecurringStream;
import ch.horizon.finance.model.pension.PensionFundConfiguration;
import ch.horizon.finance.model.plan.FinancialGoal;
import ch.horizon.finance.model.portfolio.InvestmentProfile;
import ch.horizon.finance.model.portfolio.LiquidationParameters;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.model.projection.ProjectionPortfolio;
import ch.horizon.finance.model.projection.ProjectionRealEstate;
import ch.horizon.finance.model.projection.ProjectionTargetAllocation;
import ch.horizon.finance.model.projection.WithdrawalStrategyParameters;
import ch.horizon.finance.service.cashflow.EmploymentIncomeService;
import ch.horizon.finance.service.cashflow.RecurringStreamService;
import ch.horizon.finance.service.plan.FinancialGoalService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ProjectionCloneService {

    /**
     * Each service loads or persists one kind of entity; the three cashflow services are also
     * queried by the source projection's id.
     */
    private final ProjectionService projectionService;
    private final ProjectionPortfolioService projectionPortfolioService;
    private final ProjectionTargetAllocationService projectionTargetAllocationService;
    private final ProjectionRealEstateService projectionRealEstateService;
    private final RecurringStreamService recurringStreamService;
    private final EmploymentIncomeService employmentIncomeService;
    private final FinancialGoalService financialGoalService;

    public ProjectionCloneService(ProjectionService projectionService,
                                  ProjectionPortfolioService projectionPortfolioService,
                                  ProjectionTargetAllocationService projectionTargetAllocationService,
                                  ProjectionRealEstateService projectionRealEstateService,
                                  RecurringStreamService recurringStreamService,
                                  EmploymentIncomeService employmentIncomeService,
                                  FinancialGoalService financialGoalService) {
        this.projectionService = projectionService;
        this.projectionPortfolioService = projectionPortfolioService;
        this.projectionTargetAllocationService = projectionTargetAllocationService;
        this.projectionRealEstateService = projectionRealEstateService;
        this.recurringStreamService = recurringStreamService;
        this.employmentIncomeService = employmentIncomeService;
        this.financialGoalService = financialGoalService;
    }

    /**
     * A runtime exception anywhere in the copy rolls back every entity saved so far, so no partial
     * clone remains.
     */
    @Transactional
    public Projection cloneProjection(Long sourceId, String cloneName, boolean isBaseline) {
        // Runs before the source is loaded, so a rejected call creates nothing.
        DemoAccess.checkWriteAllowed();
        // An unknown source id fails with IllegalArgumentException before any entity is built.
        Projection source = projectionService.getEntity(sourceId).orElseThrow(() -> new IllegalArgumentException("Source projection not found"));

        Projection clone = new Projection();
        clone.setName(cloneName);
        clone.setDescription(source.getDescription());
        clone.setScenario(source.getScenario());
        clone.setType(source.getType());
        clone.setSimulationStart(source.getSimulationStart());
        clone.setTargetYear(source.getTargetYear());
        clone.setBaseCurrency(source.getBaseCurrency());
        clone.setLifeExpectancy(source.getLifeExpectancy());
        clone.setInflationAdjustedOutput(source.isInflationAdjustedOutput());
        
        // A fresh WithdrawalStrategyParameters is always set, so the clone never holds the
        // source's object; if the source has none, the clone gets one with default values.
        WithdrawalStrategyParameters swp = new WithdrawalStrategyParameters();
        WithdrawalStrategyParameters sourceSwp = source.getWithdrawalParameters();
        if (sourceSwp != null) {
            swp.setStrategy(sourceSwp.getStrategy());
            swp.setTargetSwrRate(sourceSwp.getTargetSwrRate());
            swp.setMinimumCashBuffer(sourceSwp.getMinimumCashBuffer());
            swp.setInvestSurplus(sourceSwp.isInvestSurplus());
            swp.setRebalancingTolerance(sourceSwp.getRebalancingTolerance());
        }
        clone.setWithdrawalParameters(swp);
        clone.setFinancialPlan(source.getFinancialPlan());
        clone.setBaseline(isBaseline);
        // A new set holds the same persona references, so adding or removing personas on one
        // projection leaves the other's set unchanged.
        clone.setInvolvedPersonas(new HashSet<>(source.getInvolvedPersonas()));

        // Saved before any child is built because every cloned member, real estate, allocation and
        // cashflow points back to this projection.
        projectionService.saveEntity(clone);

        // Keys are source member ids and values are the saved clones; every later step that refers
        // to a member looks up its clone here.
        Map<Long, ProjectionPortfolio> portfolioMap = new HashMap<>();
        
        for (ProjectionPortfolio sourceMember : source.getMembers()) {
            ProjectionPortfolio cloneMember = new ProjectionPortfolio();
            cloneMember.setProjection(clone);
            cloneMember.setPortfolio(sourceMember.getPortfolio());
            cloneMember.setPersona(sourceMember.getPersona());
            cloneMember.setWithdrawalPriority(sourceMember.getWithdrawalPriority());
            cloneMember.setInvestmentPriority(sourceMember.getInvestmentPriority());
            cloneMember.setReferenceSnapshot(sourceMember.getReferenceSnapshot());
            // Left empty in this pass because the target member may not have been cloned yet; the
            // second loop below fills it in.
            cloneMember.setLiquidationTargetMember(null);
            cloneMember.setCalculatedStartValue(sourceMember.getCalculatedStartValue());
            cloneMember.setManualOverrideValue(sourceMember.getManualOverrideValue());
            cloneMember.setExpectedReturnDelta(sourceMember.getExpectedReturnDelta());
            cloneMember.setAnnualFeeRate(sourceMember.getAnnualFeeRate());
            cloneMember.setMaxAnnualContribution(sourceMember.getMaxAnnualContribution());

            LiquidationParameters sourceLp = sourceMember.getLiquidationParameters();
            // Rebuilt rather than shared, so editing the clone's liquidation settings does not
            // touch the source's.
            LiquidationParameters cloneLp = new LiquidationParameters();
            cloneLp.setEarliestWithdrawalAge(sourceLp.getEarliestWithdrawalAge());
            cloneLp.setLiquidationFee(sourceLp.getLiquidationFee());
            cloneLp.setPlannedLiquidationAge(sourceLp.getPlannedLiquidationAge());
            cloneLp.setConversionRate(sourceLp.getConversionRate());
            cloneMember.setLiquidationParameters(cloneLp);

            // The override is optional; a member without one is cloned without one.
            if (sourceMember.getInvestmentProfileOverride() != null) {
                InvestmentProfile sourceIp = sourceMember.getInvestmentProfileOverride();
                InvestmentProfile cloneIp = new InvestmentProfile();
                cloneIp.setRiskRating(sourceIp.getRiskRating());
                cloneIp.setInvestmentRegion(sourceIp.getInvestmentRegion());
                cloneIp.setEsgClassification(sourceIp.getEsgClassification());
                cloneIp.setInvestmentStrategy(sourceIp.getInvestmentStrategy());
                cloneIp.setLiquidityProfile(sourceIp.getLiquidityProfile());
                cloneMember.setInvestmentProfileOverride(cloneIp);
            }

            // Saved before it goes into the map, so every later reference points at a persisted
            // member.
            projectionPortfolioService.saveEntity(cloneMember);
            portfolioMap.put(sourceMember.getId(), cloneMember);
            clone.getMembers().add(cloneMember);

            // Matched by id so that the clone's primary cash member is its own copy and not the
            // source's member.
            if (source.getPrimaryCashMember() != null && source.getPrimaryCashMember().getId().equals(sourceMember.getId())) {
                clone.setPrimaryCashMember(cloneMember);
            }
        }

        List<ProjectionRealEstate> realEstates = new ArrayList<>();
        for (ProjectionRealEstate sourceRe : source.getRealEstates()) {
            ProjectionRealEstate cloneRe = new ProjectionRealEstate();
            cloneRe.setProjection(clone);
            cloneRe.setRealEstate(sourceRe.getRealEstate());
            cloneRe.setPlannedSaleAge(sourceRe.getPlannedSaleAge());
            if (sourceRe.getReinvestmentPortfolio() != null) {
                // The reinvestment target is translated to the cloned member; a target that is not
                // among the source's members maps to null.
                cloneRe.setReinvestmentPortfolio(portfolioMap.get(sourceRe.getReinvestmentPortfolio().getId()));
            }
            realEstates.add(cloneRe);
        }
        // Real estates are saved in one batch and only then added to the clone's collection.
        projectionRealEstateService.saveEntities(realEstates);
        clone.getRealEstates().addAll(realEstates);

        // Liquidation targets are linked in a second pass once all cloned members exist
        for (ProjectionPortfolio sourceMember : source.getMembers()) {
            if (sourceMember.getLiquidationTargetMember() != null) {
                // Every source member was put in the map during the first loop, so this lookup
                // finds its clone; a target outside the source's members resolves to null.
                ProjectionPortfolio cloneMember = portfolioMap.get(sourceMember.getId());
                cloneMember.setLiquidationTargetMember(portfolioMap.get(sourceMember.getLiquidationTargetMember().getId()));
                // Saved again because the link is set after the member's first save.
                projectionPortfolioService.saveEntity(cloneMember);
            }
        }

        // Each target allocation's asset class and percentage are copied onto a new allocation
        // tied to the clone.
        for (ProjectionTargetAllocation sourceAllocation : source.getTargetAllocations()) {
            ProjectionTargetAllocation cloneAllocation = new ProjectionTargetAllocation();
            cloneAllocation.setProjection(clone);
            cloneAllocation.setAssetClass(sourceAllocation.getAssetClass());
            cloneAllocation.setTargetPercentage(sourceAllocation.getTargetPercentage());
            projectionTargetAllocationService.saveEntity(cloneAllocation);
            clone.getTargetAllocations().add(cloneAllocation);
        }

        // Recurring streams are fetched by the source's id; each copy gets the clone as its
        // projection before the shared base fields are copied.
        List<RecurringStream> streams = recurringStreamService.findAllByProjection(source.getId());
        List<RecurringStream> clonedStreams = new ArrayList<>();
        for (RecurringStream sourceStream : streams) {
            RecurringStream cloneStream = new RecurringStream();
            cloneStream.getDefinition().setProjection(clone);
            copyBaseFields(sourceStream.getDefinition(), cloneStream.getDefinition());
            cloneStream.setNetIncome(sourceStream.isNetIncome());
            cloneStream.setHouseholdExpense(sourceStream.isHouseholdExpense());
            // Only a target that is set is translated through the map; streams without one stay
            // untargeted.
            if (sourceStream.getTargetProjectionPortfolio() != null) {
                cloneStream.getDefinition().setTargetProjectionPortfolio(portfolioMap.get(sourceStream.getTargetProjectionPortfolio().getId()));
            }
            cloneStream.setType(sourceStream.getType());
            cloneStream.setCategory(sourceStream.getCategory());
            clonedStreams.add(cloneStream);
        }
        // Cloned streams are saved but not added to any collection on the clone.
        recurringStreamService.saveEntities(clonedStreams);

        // Employment incomes follow the same steps as streams, plus an optional pension fund
        // configuration.
        List<EmploymentIncome> incomes = employmentIncomeService.findAllByProjection(source.getId());
        List<EmploymentIncome> clonedIncomes = new ArrayList<>();
        for (EmploymentIncome sourceIncome : incomes) {
            EmploymentIncome cloneIncome = new EmploymentIncome();
            cloneIncome.getDefinition().setProjection(clone);
            copyBaseFields(sourceIncome.getDefinition(), cloneIncome.getDefinition());
            cloneIncome.setNetIncome(sourceIncome.isNetIncome());
            if (sourceIncome.getTargetProjectionPortfolio() != null) {
                cloneIncome.getDefinition().setTargetProjectionPortfolio(portfolioMap.get(sourceIncome.getTargetProjectionPortfolio().getId()));
            }
            if (sourceIncome.getPensionFundConfiguration() != null) {
                // Rebuilt field by field, including the four age-band custom rates, so the clone's
                // configuration is a separate object from the source's.
                PensionFundConfiguration pfcClone = new PensionFundConfiguration();
                pfcClone.setMode(sourceIncome.getPensionFundConfiguration().getMode());
                pfcClone.setEmployerContributionFactor(sourceIncome.getPensionFundConfiguration().getEmployerContributionFactor());
                pfcClone.setApplyCoordinationDeduction(sourceIncome.getPensionFundConfiguration().isApplyCoordinationDeduction());
                pfcClone.setInsuredSalaryBasis(sourceIncome.getPensionFundConfiguration().getInsuredSalaryBasis());
                pfcClone.setCustomRateAge25to34(sourceIncome.getPensionFundConfiguration().getCustomRateAge25to34());
                pfcClone.setCustomRateAge35to44(sourceIncome.getPensionFundConfiguration().getCustomRateAge35to44());
                pfcClone.setCustomRateAge45to54(sourceIncome.getPensionFundConfiguration().getCustomRateAge45to54());
                pfcClone.setCustomRateAge55to65(sourceIncome.getPensionFundConfiguration().getCustomRateAge55to65());
                // The pension fund's target member is re-pointed through the map like every other
                // member reference.
                if (sourceIncome.getPensionFundConfiguration().getTargetProjectionPortfolio() != null) {
                    pfcClone.setTargetProjectionPortfolio(portfolioMap.get(sourceIncome.getPensionFundConfiguration().getTargetProjectionPortfolio().getId()));
                }
                cloneIncome.setPensionFundConfiguration(pfcClone);
            }
            clonedIncomes.add(cloneIncome);
        }
        employmentIncomeService.saveEntities(clonedIncomes);

        // Goals copy their base fields, household flag, type and priority; they have no target
        // member to remap.
        List<FinancialGoal> goals = financialGoalService.findAllByProjection(source.getId());
        List<FinancialGoal> clonedGoals = new ArrayList<>();
        for (FinancialGoal sourceGoal : goals) {
            FinancialGoal cloneGoal = new FinancialGoal();
            cloneGoal.getDefinition().setProjection(clone);
            copyBaseFields(sourceGoal.getDefinition(), cloneGoal.getDefinition());
            cloneGoal.setHouseholdExpense(sourceGoal.isHouseholdExpense());
            // The goal type is read with getGoalType and written with setType.
            cloneGoal.setType(sourceGoal.getGoalType());
            cloneGoal.setGoalPriority(sourceGoal.getGoalPriority());
            clonedGoals.add(cloneGoal);
        }
        financialGoalService.saveEntities(clonedGoals);

        // The second save covers changes made after the first one, such as the primary cash member
        // and the entries added to the member, real estate and allocation collections.
        projectionService.saveEntity(clone);

        return clone;
    }

    /**
     * Copies the fields shared by every cashflow kind; projection and target portfolio are not
     * touched here and are set by the callers.
     */
    private void copyBaseFields(CashflowDefinition source, CashflowDefinition clone) {
        clone.setName(source.getName());
        clone.setAmount(source.getAmount());
        clone.setCurrency(source.getCurrency());
        clone.setPersona(source.getPersona());
        clone.setTiming(copyTiming(source.getTiming()));
        clone.setEscalation(copyEscalation(source.getEscalation()));
    }

    private CashflowTiming copyTiming(CashflowTiming source) {
        // A missing timing becomes an empty CashflowTiming, so the clone always has a timing
        // object of its own.
        if (source == null) return new CashflowTiming();
        CashflowTiming timing = new CashflowTiming();
        timing.setStartTriggerType(source.getStartTriggerType());
        timing.setStartDate(source.getStartDate());
        timing.setStartAge(source.getStartAge());
        timing.setEndTriggerType(source.getEndTriggerType());
        timing.setEndDate(source.getEndDate());
        timing.setEndAge(source.getEndAge());
        timing.setOneTimeEvent(source.isOneTimeEvent());
        timing.setActiveAfterRetirement(source.isActiveAfterRetirement());
        timing.setScalingMode(source.getScalingMode());
        return timing;
    }

    private EscalationParameters copyEscalation(EscalationParameters source) {
        // A missing escalation likewise becomes a default EscalationParameters.
        if (source == null) return new EscalationParameters();
        EscalationParameters escalation = new EscalationParameters();
        escalation.setInflationLinked(source.isInflationLinked());
        escalation.setGrowthRate(source.getGrowthRate());
        return escalation;
    }
}
