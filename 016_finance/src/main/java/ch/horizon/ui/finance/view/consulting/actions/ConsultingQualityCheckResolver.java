/*
 * Runs a fixed set of plausibility checks over a consulting case that has an active projection,
 * together with that projection's employment incomes, recurring streams and financial goals.
 * resolve calls six check methods in a fixed order, and each one adds zero or more entries to one
 * shared QualityCheckBuilder, so the result follows that order. The checks rely on helpers that
 * sum BigDecimal amounts, where null lists and null amounts count as zero. Each entry carries a
 * code, a severity and the workflow step to open, and its message keys are derived from the code.
 */
package ch.horizon.ui.finance.view.consulting.actions;

import ch.horizon.core.data.base.model.AbstractBaseEntity;
import ch.horizon.finance.dto.consulting.ValidationDiagnostic;
import ch.horizon.finance.model.cashflow.CashflowSource;
import ch.horizon.finance.model.cashflow.EmploymentIncome;
import ch.horizon.finance.model.cashflow.RecurringStream;
import ch.horizon.finance.model.cashflow.RecurringStreamType;
import ch.horizon.finance.model.market.AssetClass;
import ch.horizon.finance.model.market.RiskRating;
import ch.horizon.finance.model.plan.FinancialGoal;
import ch.horizon.finance.model.portfolio.InvestmentProfile;
import ch.horizon.finance.model.projection.ProjectionPortfolio;
import ch.horizon.finance.model.projection.ProjectionRealEstate;
import ch.horizon.finance.model.projection.ProjectionTargetAllocation;
import ch.horizon.finance.model.property.RealEstate;
import ch.horizon.ui.finance.service.consulting.ConsultingCockpitCase;
import ch.horizon.ui.finance.view.consulting.workflow.ConsultingWorkflowStep;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public final class ConsultingQualityCheckResolver {

    /**
     * Multiplied with annual expenses to get the required cash reserve, which is half of them.
     */
    private static final BigDecimal SIX_MONTHS_FACTOR = new BigDecimal("0.50");
    /**
     * Compared with a plain ratio of net withdrawal to liquid assets, not with a percentage, so
     * 0.04 means four percent.
     */
    private static final BigDecimal MAX_WITHDRAWAL_RATE = new BigDecimal("0.04");
    /**
     * Upper bound for the ratio of annual housing cost to annual inflows.
     */
    private static final BigDecimal MAX_AFFORDABILITY_RATE = new BigDecimal("0.33");
    /**
     * Target percentages and property rates are stored as percent values, so products are divided
     * by this.
     */
    private static final BigDecimal ONE_HUNDRED = new BigDecimal("100");

    private ConsultingQualityCheckResolver() {
    }

    /**
     * Returns an empty list for a null case or one without an active projection, and none of the
     * checks run then; null input lists are treated as empty by the helpers.
     */
    public static List<ConsultingQualityCheck> resolve(ConsultingCockpitCase item, List<EmploymentIncome> employmentIncomes, List<RecurringStream> recurringStreams, List<FinancialGoal> financialGoals) {
        if (item == null || !item.hasActiveProjection()) {
            return List.of();
        }
        QualityCheckBuilder builder = new QualityCheckBuilder();
        checkCashReserve(builder, item, recurringStreams);
        checkWithdrawalRate(builder, item, employmentIncomes, recurringStreams, financialGoals);
        checkTargetAllocationRisk(builder, item);
        checkRealEstateAffordability(builder, item, employmentIncomes, recurringStreams);
        checkTaxAndOwnerConsistency(builder, item);
        checkRetirementAndLifeExpectancy(builder, item);
        return builder.build();
    }

    /**
     * Example: expense streams of 48,000 give a required reserve of 24,000, so a primary cash
     * value of 20,000 adds the warning. With no positive expenses the check is skipped. With a
     * missing primary cash member the cash value counts as zero, so any positive expenses add the
     * warning.
     */
    private static void checkCashReserve(QualityCheckBuilder builder, ConsultingCockpitCase item, List<RecurringStream> recurringStreams) {
        BigDecimal annualExpenses = annualRecurringExpenses(recurringStreams);
        if (annualExpenses.signum() <= 0) {
            return;
        }
        BigDecimal requiredReserve = annualExpenses.multiply(SIX_MONTHS_FACTOR);
        BigDecimal cashReserve = primaryCashValue(item);
        if (cashReserve.compareTo(requiredReserve) < 0) {
            builder.add("cash-reserve-low", ValidationDiagnostic.Severity.WARNING, ConsultingWorkflowStep.ASSETS, null);
        }
    }

    /**
     * Example: outflows of 60,000 and inflows of 40,000 give a net withdrawal of 20,000; against
     * liquid assets of 400,000 the rate is 0.05, which is above 0.04 and warns. A rate of exactly
     * 0.04 does not warn. When inflows cover outflows, or when liquid assets are not positive, the
     * check is skipped.
     */
    private static void checkWithdrawalRate(QualityCheckBuilder builder, ConsultingCockpitCase item, List<EmploymentIncome> employmentIncomes, List<RecurringStream> recurringStreams, List<FinancialGoal> financialGoals) {
        BigDecimal liquidAssets = liquidAssets(item);
        if (liquidAssets.signum() <= 0) {
            return;
        }
        BigDecimal netWithdrawal = annualOutflows(recurringStreams, financialGoals)
                .subtract(annualInflows(employmentIncomes, recurringStreams))
                .max(BigDecimal.ZERO);
        if (netWithdrawal.signum() <= 0) {
            return;
        }
        BigDecimal rate = netWithdrawal.divide(liquidAssets, 6, RoundingMode.HALF_UP);
        if (rate.compareTo(MAX_WITHDRAWAL_RATE) > 0) {
            builder.add("withdrawal-rate-high", ValidationDiagnostic.Severity.WARNING, ConsultingWorkflowStep.CASHFLOWS, null);
        }
    }


    /**
     * Sums the target percentages of the six asset classes counted as growth; the check is skipped
     * when that sum is not positive.
     */
    private static void checkTargetAllocationRisk(QualityCheckBuilder builder, ConsultingCockpitCase item) {
        BigDecimal growthAllocation = allocation(item.targetAllocations(), AssetClass.EQUITIES)
                .add(allocation(item.targetAllocations(), AssetClass.ETF))
                .add(allocation(item.targetAllocations(), AssetClass.ROBO_ADVISOR))
                .add(allocation(item.targetAllocations(), AssetClass.ASSET_MANAGEMENT))
                .add(allocation(item.targetAllocations(), AssetClass.CRYPTO))
                .add(allocation(item.targetAllocations(), AssetClass.COMMODITIES));
        if (growthAllocation.signum() <= 0) {
            return;
        }
        // Takes the highest risk rating across the members' effective investment profiles, ranked
        // by enum declaration order; members without a profile or rating are ignored.
        RiskRating maxRisk = item.portfolioMembers().stream()
                .map(ProjectionPortfolio::getEffectiveInvestmentProfile)
                .filter(Objects::nonNull)
                .map(InvestmentProfile::getRiskRating)
                .filter(Objects::nonNull)
                .max(Comparator.comparingInt(ConsultingQualityCheckResolver::riskRank))
                .orElse(null);
        // Limits depend on the highest rating: with no rating the warning needs more than 90, up
        // to LOW_MEDIUM it needs more than 50, up to MEDIUM it needs more than 75, and any higher
        // rating never warns. Example: MEDIUM with 80 warns, while MEDIUM with exactly 75 does
        // not.
        boolean warning = maxRisk == null
                ? growthAllocation.compareTo(new BigDecimal("90")) > 0
                : (riskRank(maxRisk) <= riskRank(RiskRating.LOW_MEDIUM)
                ? growthAllocation.compareTo(new BigDecimal("50")) > 0
                : (riskRank(maxRisk) <= riskRank(RiskRating.MEDIUM)
                && growthAllocation.compareTo(new BigDecimal("75")) > 0));
        if (warning) {
            builder.add("target-allocation-risk", ValidationDiagnostic.Severity.WARNING, ConsultingWorkflowStep.TARGET_ALLOCATION, null);
        }
    }

    /**
     * Example: inflows of 120,000 and housing costs of 45,000 give 0.375, which is above 0.33 and
     * warns. The check is skipped when inflows or total housing cost are not positive.
     */
    private static void checkRealEstateAffordability(QualityCheckBuilder builder, ConsultingCockpitCase item, List<EmploymentIncome> employmentIncomes, List<RecurringStream> recurringStreams) {
        BigDecimal annualIncome = annualInflows(employmentIncomes, recurringStreams);
        if (annualIncome.signum() <= 0) {
            return;
        }
        BigDecimal annualHousingCost = item.realEstateMembers().stream()
                .map(ProjectionRealEstate::getRealEstate)
                .filter(Objects::nonNull)
                .map(ConsultingQualityCheckResolver::annualHousingCost)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        if (annualHousingCost.signum() <= 0) {
            return;
        }
        BigDecimal affordability = annualHousingCost.divide(annualIncome, 6, RoundingMode.HALF_UP);
        if (affordability.compareTo(MAX_AFFORDABILITY_RATE) > 0) {
            builder.add("real-estate-affordability", ValidationDiagnostic.Severity.WARNING, ConsultingWorkflowStep.REAL_ESTATE, null);
        }
    }

    /**
     * Runs two separate checks, so one call can add both entries; the owner mismatch is the only
     * one reported as an ERROR.
     */
    private static void checkTaxAndOwnerConsistency(QualityCheckBuilder builder, ConsultingCockpitCase item) {
        // Any persona without a canton is enough; an empty persona list never warns.
        boolean personaWithoutTaxCanton = item.involvedPersonas().stream().anyMatch(persona -> persona.getCanton() == null);
        if (personaWithoutTaxCanton) {
            builder.add("tax-domicile-missing", ValidationDiagnostic.Severity.WARNING, ConsultingWorkflowStep.PERSONAS, null);
        }
        // Flags a property whose owner id matches no persona id; properties without an owner or
        // owner id are skipped. If no persona has an id, any owned property raises the error.
        boolean ownerOutsideProjection = item.realEstateMembers().stream()
                .map(ProjectionRealEstate::getRealEstate)
                .filter(Objects::nonNull)
                .map(RealEstate::getOwner)
                .filter(Objects::nonNull)
                .map(AbstractBaseEntity::getId)
                .filter(Objects::nonNull)
                .anyMatch(ownerId -> item.involvedPersonas().stream()
                        .map(AbstractBaseEntity::getId)
                        .filter(Objects::nonNull)
                        .noneMatch(ownerId::equals));
        if (ownerOutsideProjection) {
            builder.add("real-estate-owner-missing", ValidationDiagnostic.Severity.ERROR, ConsultingWorkflowStep.REAL_ESTATE, null);
        }
    }

    /**
     * Without a projection life expectancy nothing is checked.
     */
    private static void checkRetirementAndLifeExpectancy(QualityCheckBuilder builder, ConsultingCockpitCase item) {
        Integer lifeExpectancy = item.activeProjectionLifeExpectancy();
        if (lifeExpectancy == null) {
            return;
        }
        boolean implausible = item.involvedPersonas().stream().anyMatch(persona -> {
            Integer retirementAge = persona.getTargetRetirementAge();
            // A retirement age set outside 50 to 70 is implausible whatever the life expectancy
            // is.
            if (retirementAge != null && (retirementAge < 50 || retirementAge > 70)) {
                return true;
            }
            // Without a target retirement age the persona's reference age is used instead.
            int effectiveRetirementAge = retirementAge != null ? retirementAge : persona.getSwissReferenceAge();
            // Example: a retirement age of 65 with a life expectancy of 75 warns, because 75 <=
            // 75; 76 does not. A life expectancy under 75 always warns.
            return lifeExpectancy < 75 || lifeExpectancy <= effectiveRetirementAge + 10;
        });
        if (implausible) {
            builder.add("retirement-life-expectancy", ValidationDiagnostic.Severity.WARNING, ConsultingWorkflowStep.PERSONAS, null);
        }
    }

    /**
     * Only EXPENSE streams count, and their amounts are summed as stored, with no conversion by
     * frequency.
     */
    private static BigDecimal annualRecurringExpenses(List<RecurringStream> recurringStreams) {
        return safe(recurringStreams).stream()
                .filter(stream -> stream.getType() == RecurringStreamType.EXPENSE)
                .map(CashflowSource::getAmount)
                .filter(Objects::nonNull)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * Outflows are expense streams plus the goals marked as outflows.
     */
    private static BigDecimal annualOutflows(List<RecurringStream> recurringStreams, List<FinancialGoal> financialGoals) {
        BigDecimal streams = annualRecurringExpenses(recurringStreams);
        BigDecimal goals = safe(financialGoals).stream().filter(FinancialGoal::isOutflow).map(CashflowSource::getAmount).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add);
        return streams.add(goals);
    }

    /**
     * Inflows are all employment incomes plus INCOME streams; other stream types are ignored.
     */
    private static BigDecimal annualInflows(List<EmploymentIncome> employmentIncomes, List<RecurringStream> recurringStreams) {
        BigDecimal incomes = safe(employmentIncomes).stream().map(CashflowSource::getAmount).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal recurring = safe(recurringStreams).stream().filter(stream -> stream.getType() == RecurringStreamType.INCOME).map(CashflowSource::getAmount).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add);
        return incomes.add(recurring);
    }

    /**
     * Finds the member whose id equals the case's primary cash member id. It yields zero when
     * nothing matches, when the start value is null or when either id is null.
     */
    private static BigDecimal primaryCashValue(ConsultingCockpitCase item) {
        return item.portfolioMembers().stream()
                .filter(member -> member.getId() != null && member.getId().equals(item.primaryCashMemberId()))
                .map(ProjectionPortfolio::getCalculatedStartValue)
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(BigDecimal.ZERO);
    }

    /**
     * Sums the start values of all portfolio members, including the primary cash member.
     */
    private static BigDecimal liquidAssets(ConsultingCockpitCase item) {
        return item.portfolioMembers().stream()
                .map(ProjectionPortfolio::getCalculatedStartValue)
                .filter(Objects::nonNull)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * Adds up every entry of the given class, so several entries for one class are summed.
     */
    private static BigDecimal allocation(List<ProjectionTargetAllocation> allocations, AssetClass assetClass) {
        return safe(allocations).stream()
                .filter(allocation -> allocation.getAssetClass() == assetClass)
                .map(ProjectionTargetAllocation::getTargetPercentage)
                .filter(Objects::nonNull)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * Stress interest and amortization apply to the mortgage, and maintenance applies to the
     * market value. Example: a mortgage of 800,000 at 5 and 1 percent gives 40,000 and 8,000, and
     * a market value of 1,000,000 at 1 percent gives 10,000, for 58,000 in total.
     */
    private static BigDecimal annualHousingCost(RealEstate realEstate) {
        BigDecimal mortgage = value(realEstate.getMortgageAmount());
        BigDecimal marketValue = value(realEstate.getMarketValue());
        return percentage(mortgage, realEstate.getStressInterestRate())
                .add(percentage(marketValue, realEstate.getMaintenanceCostRate()))
                .add(percentage(mortgage, realEstate.getAmortizationRate()));
    }

    /**
     * A null amount or rate yields zero; the result keeps six decimals.
     */
    private static BigDecimal percentage(BigDecimal amount, BigDecimal percent) {
        return value(amount).multiply(value(percent)).divide(ONE_HUNDRED, 6, RoundingMode.HALF_UP);
    }

    private static BigDecimal value(BigDecimal value) {
        return value != null ? value : BigDecimal.ZERO;
    }

    /**
     * Ranks by enum declaration order, so the threshold logic depends on how RiskRating is
     * declared; null ranks below every rating.
     */
    private static int riskRank(RiskRating riskRating) {
        return riskRating != null ? riskRating.ordinal() : -1;
    }

    private static <T> List<T> safe(List<T> values) {
        return values != null ? values : List.of();
    }

    /**
     * Collects checks in the order they are added.
     */
    private static final class QualityCheckBuilder {
        private final ArrayList<ConsultingQualityCheck> checks = new ArrayList<>();

        /**
         * Example: code "cash-reserve-low" gives the keys "quality-checks.cash-reserve-low.title"
         * and "quality-checks.cash-reserve-low.detail". Every call in this class passes a null
         * selector.
         */
        public void add(String code, ValidationDiagnostic.Severity severity, ConsultingWorkflowStep targetStep, String targetSelector) {
            checks.add(new ConsultingQualityCheck(
                    code,
                    severity,
                    "quality-checks." + code + ".title",
                    "quality-checks." + code + ".detail",
                    targetStep,
                    targetSelector
            ));
        }

        /**
         * Returns an unmodifiable copy, so later additions do not change lists already returned.
         */
        public List<ConsultingQualityCheck> build() {
            return List.copyOf(checks);
        }
    }
}
