/*
 * Advances one simulated month of market effects and rebalances portfolios against target
 * allocations. calculateMonthlyGrowth first books interest on the clearing balance. It then
 * applies market return, dividends, liability interest and fees to each member with a target
 * portfolio, escalates real estate values, and writes the month's totals to the snapshot.
 * checkAndExecuteRebalancing compares asset-class weights with their targets. Once any weight
 * leaves the tolerance band, it moves money between the clearing balance and member portfolios.
 * Both methods change state only through SimulationEngineContext update and register calls, and
 * they read balances back from the SimulatedUniverse.
 */
package ch.horizon.finance.service.simulation;

import ch.horizon.finance.dto.simulation.JournalCategory;
import ch.horizon.finance.dto.simulation.JournalTransactionType;
import ch.horizon.finance.dto.simulation.SimulatedRealEstate;
import ch.horizon.finance.dto.simulation.SimulatedTargetAllocation;
import ch.horizon.finance.dto.simulation.SimulatedTargetPortfolio;
import ch.horizon.finance.dto.simulation.SimulatedTransaction;
import ch.horizon.finance.dto.simulation.SimulatedTransactionType;
import ch.horizon.finance.dto.simulation.SimulatedUniverse;
import ch.horizon.finance.dto.simulation.SimulationInput;
import ch.horizon.finance.dto.simulation.SimulationMember;
import ch.horizon.finance.dto.simulation.SimulationSnapshot;
import ch.horizon.finance.model.market.AssetClass;
import ch.horizon.finance.model.tax.TaxClassification;
import ch.horizon.finance.model.util.FinanceMathUtil;
import ch.horizon.finance.model.util.MoneyMath;
import ch.horizon.finance.model.util.RateMath;
import ch.horizon.finance.model.util.ScalePolicy;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.springframework.stereotype.Service;

@Service
public class MarketEngine {

    /**
     * Divisor that turns percentage inputs into fractions, e.g. an annual return of 4 becomes 0.04
     * and a target share of 60 becomes 0.60.
     */
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);
    /**
     * Share of total wealth below which a rebalancing gap is left alone; at 500000 of wealth, gaps
     * under 5000 are skipped.
     */
    private static final BigDecimal ONE_PERCENT = new BigDecimal("0.01");

    /**
     * Only totalDebitInterest gathers amounts from several places: overdraft interest, interest on
     * negative member balances, and any remaining negative-balance growth.
     */
    public void calculateMonthlyGrowth(SimulatedUniverse universe, SimulationEngineContext context, SimulationSnapshot snapshot) {
        BigDecimal totalGrowth = BigDecimal.ZERO;
        BigDecimal totalFees = BigDecimal.ZERO;
        BigDecimal totalInterest = BigDecimal.ZERO;
        BigDecimal totalDebitInterest = BigDecimal.ZERO;

        SimulationInput.PrecalculatedRates precalc = context.getPrecalculatedRates();
        // A missing clearing balance counts as zero, so no interest is booked for it.
        BigDecimal clearingBalance = MoneyMath.zeroIfNull(universe.getClearingBalance());
        if (clearingBalance.signum() != 0) {
            // A positive balance earns credit interest net of withholding tax and a negative one
            // pays debit interest; a zero balance skips both.
            if (clearingBalance.signum() > 0) {
                BigDecimal monthlyRate = MoneyMath.rate(precalc.monthlyCashInterestRate());
                // A zero or negative monthly cash rate books nothing, not even a zero transaction.
                // Example: 10000 at a monthly rate of 0.001 gives 10.00 gross, from which the tax
                // service's withholding amount is subtracted before crediting.
                if (monthlyRate.signum() > 0) {
                    BigDecimal grossInterest = moneyAmount(clearingBalance.multiply(monthlyRate));
                    BigDecimal vst = context.getTaxService().calculateWithholdingTax(grossInterest, context.getRegulatoryParameters(), true);

                    BigDecimal netInterest = MoneyMath.subtract(grossInterest, vst);
                    context.updateClearingBalance(MoneyMath.add(clearingBalance, netInterest));
                    context.registerTransaction(SimulatedTransaction.of(
                            SimulatedTransactionType.INTEREST,
                            netInterest,
                            context.getPrimaryCashMemberId(),
                            "Habenzins (Netto) Verrechnungskonto"
                    ));

                    // Withholding tax is recorded in the tax state and added to the snapshot's
                    // running total for the month.
                    if (vst.signum() > 0) {
                        universe.getTaxState().addWithholdingTax(vst);
                        snapshot.setWithholdingTaxDeducted(snapshot.getWithholdingTaxDeducted().add(vst));
                    }
                    // Only the net amount is reported as cash interest in the snapshot.
                    totalInterest = netInterest;
                }
            } else {
                // Overdraft interest is charged on the absolute balance and deepens the overdraft:
                // -2000 at a monthly rate of 0.005 charges 10.00 and leaves -2010.00.
                BigDecimal monthlyRate = MoneyMath.rate(precalc.monthlyDebitInterestRate());
                BigDecimal interest = moneyAmount(clearingBalance.abs().multiply(monthlyRate));
                context.updateClearingBalance(MoneyMath.subtract(clearingBalance, interest));
                context.registerTransaction(SimulatedTransaction.of(
                        SimulatedTransactionType.INTEREST,
                        interest.negate(),
                        context.getPrimaryCashMemberId(),
                        "Sollzins (Kontoüberzug)"
                ));
                totalDebitInterest = interest;
                // The overdraft charge is also registered as interest expense in the tax state.
                universe.getTaxState().addInterestExpense(null, interest);
            }
        }

        for (SimulationMember member : universe.getMembers()) {
            // The primary cash member is skipped here because its interest is booked through the
            // clearing balance step above.
            if (member.getTargetPortfolio() == null) continue;
            if (Objects.equals(member.getId(), context.getPrimaryCashMemberId())) continue;

            BigDecimal value = member.getBalance();
            // Null or zero balances produce no return, fee or transaction.
            if (value == null || value.signum() == 0) continue;

            SimulatedTargetPortfolio portfolioMember = member.getTargetPortfolio();

            // The market provider supplies an annual return in percent; null becomes zero.
            BigDecimal annualReturn = MoneyMath.zeroIfNull(context.getMarketProvider().getAnnualReturn(member, context));

            // Qualified pension assets (except 1e plans) earn at least the BVG minimum interest rate
            if (value.signum() > 0 && member.getConfig().taxClassification() == TaxClassification.QUALIFIED_PENSION_PLAN && !member.getConfig().is1ePlan()) {
                // The floor can only raise the return, never lower it, and a null floor leaves the
                // provider's return unchanged; negative balances are never floored.
                BigDecimal bvgFloor = context.getRegulatoryParameters().bvgMinimumInterestRate();
                if (bvgFloor != null && annualReturn.compareTo(bvgFloor) < 0) {
                    annualReturn = bvgFloor;
                }
            }

            // The percentage becomes a fraction at RATE_SCALE and then a monthly rate via
            // RateMath.monthlyRate. Growth is balance times that rate, rounded to money: 100000 at
            // 0.004 a month grows by 400.00.
            BigDecimal monthlyRate = RateMath.monthlyRate(annualReturn.divide(HUNDRED, ScalePolicy.RATE_SCALE, ScalePolicy.MONEY_ROUNDING));
            BigDecimal growth = moneyAmount(value.multiply(monthlyRate));

            // A positive balance with positive growth books a market return and possibly a
            // dividend. A negative balance with negative growth is liability interest paid from
            // cash. Any other combination, such as a loss on a positive balance, only flows into
            // the balance update below, without a transaction.
            if (value.signum() > 0 && growth.signum() > 0) {
                // The persona's retirement flag is stored on the audit transactions of this
                // member.
                boolean isRetired = portfolioMember != null && context.isRetired(portfolioMember.personaId());

                context.registerTransaction(SimulatedTransaction.ofAudit(
                        SimulatedTransactionType.MARKET_RETURN,
                        growth,
                        member.getId(),
                        "Marktwertänderung",
                        context.getCurrentDate(),
                        null,
                        "MARKET",
                        null,
                        annualReturn,
                        isRetired
                ));

                // Dividends are computed on the balance before this month's growth: 100000 at a
                // monthly dividend rate of 0.0025 gives 250.00 gross.
                BigDecimal dividendYield = member.getDividendYield();
                if (dividendYield != null && dividendYield.signum() > 0) {
                    BigDecimal monthlyDivRate = RateMath.monthlyRate(dividendYield.divide(HUNDRED, ScalePolicy.RATE_SCALE, ScalePolicy.MONEY_ROUNDING));
                    BigDecimal grossDividend = moneyAmount(value.multiply(monthlyDivRate));

                    // Private assets pay the dividend out. The gross amount leaves the member, the
                    // net after withholding tax lands in the clearing balance, and the gross
                    // counts as taxable yield. Other tax classifications keep the dividend inside
                    // the member and record it only as tax-free investment income.
                    if (member.getConfig().taxClassification() == TaxClassification.PRIVATE_ASSETS) {

                        BigDecimal vst = context.getTaxService().calculateWithholdingTax(grossDividend, context.getRegulatoryParameters(), true);
                        BigDecimal netDiv = grossDividend.subtract(vst);

                        context.updatePortfolioBalance(member.getId(), member.getBalance().subtract(grossDividend));
                        // Uses the universe's current clearing balance rather than the local copy
                        // read before the interest step.
                        context.updateClearingBalance(MoneyMath.add(universe.getClearingBalance(), netDiv));

                        universe.getTaxState().addTaxableYieldInflow(grossDividend);

                        if (vst.signum() > 0) {
                            universe.getTaxState().addWithholdingTax(vst);
                            snapshot.setWithholdingTaxDeducted(snapshot.getWithholdingTaxDeducted().add(vst));
                        }

                        // Two audit entries mirror the payout. The net income goes to the primary
                        // cash member and points back to the source member; the gross outflow goes
                        // to the source member and points to the cash member.
                        context.registerTransaction(SimulatedTransaction.ofAudit(
                                SimulatedTransactionType.CASHFLOW,
                                netDiv,
                                context.getPrimaryCashMemberId(),
                                "Dividendenzahlung (Netto)",
                                context.getCurrentDate(),
                                null,
                                "DIVIDEND_INCOME",
                                member.getId(),
                                null,
                                isRetired
                        ));

                        context.registerTransaction(SimulatedTransaction.ofAudit(
                                SimulatedTransactionType.CASHFLOW,
                                grossDividend.negate(),
                                member.getId(),
                                "Dividenden-Auszahlung",
                                context.getCurrentDate(),
                                null,
                                "DIVIDEND_TRANSFER",
                                context.getPrimaryCashMemberId(),
                                null,
                                isRetired
                        ));

                    } else {
                        universe.getTaxState().addTaxFreeInvestmentIncome(grossDividend);
                    }
                }
            } else if (value.signum() < 0 && growth.signum() < 0) {
                // Negative growth on a negative balance is liability interest. It is paid from the
                // clearing balance and recorded as organic delta, tax interest expense and debit
                // interest. Growth is then reset to zero, so the liability's own balance is
                // unchanged by the update below.
                BigDecimal interest = growth.abs();
                context.updateClearingBalance(MoneyMath.subtract(universe.getClearingBalance(), interest));

                context.registerOrganicDelta(interest.negate());

                context.registerTransaction(SimulatedTransaction.ofAudit(
                        SimulatedTransactionType.INTEREST,
                        interest.negate(),
                        member.getId(),
                        "Schuldzinsen (Hypothek)",
                        context.getCurrentDate(),
                        null,
                        "LIABILITY_INTEREST",
                        null,
                        annualReturn,
                        false
                ));
                universe.getTaxState().addInterestExpense(null, interest);

                totalDebitInterest = totalDebitInterest.add(interest);
                growth = java.math.BigDecimal.ZERO;
            }

            // Fees apply only to positive balances and use the precomputed monthly rate for this
            // member id; members without an entry pay nothing. Example: 50000 at 0.0005 a month
            // charges 25.00.
            BigDecimal fee = BigDecimal.ZERO;

            if (value.signum() > 0) {
                BigDecimal monthlyFeeRate = precalc.monthlyFeeRates().get(member.getId());

                if (monthlyFeeRate != null && monthlyFeeRate.signum() > 0) {
                    fee = moneyAmount(value.multiply(monthlyFeeRate));
                    if (fee.signum() > 0) {
                        boolean isRetired = portfolioMember != null && context.isRetired(portfolioMember.personaId());
                        context.registerTransaction(SimulatedTransaction.ofAudit(
                                SimulatedTransactionType.FEE,
                                fee.negate(),
                                member.getId(),
                                "Depotgebühr",
                                context.getCurrentDate(),
                                portfolioMember != null ? portfolioMember.id() : null,
                                "PORTFOLIO",
                                null,
                                member.getConfig().annualFeeRate(),
                                isRetired
                        ));
                    }
                }
            }

            // The new balance is the current balance plus growth minus fee; for a negative balance
            // with negative growth both are zero, so the balance stays as it was.
            context.updatePortfolioBalance(member.getId(), member.getBalance().add(growth).subtract(fee));

            // Growth and fees of positive balances feed the portfolio totals; for a negative
            // balance the remaining growth is added to debit interest, which is zero after the
            // liability branch.
            if (value.signum() > 0) {
                totalGrowth = totalGrowth.add(growth);
                totalFees = totalFees.add(fee);
            } else {
                totalDebitInterest = totalDebitInterest.add(growth.abs());
            }
        }

        // Each property grows by its escalation model or, when it has none and inflation is
        // positive, by annualised inflation. Properties with a missing or non-positive value are
        // skipped.
        for (SimulatedRealEstate pre : context.getRealEstates()) {
            BigDecimal currentValue = universe.getRealEstateValues().get(pre.id());

            if (currentValue != null && currentValue.signum() > 0) {
                BigDecimal reGrowth = java.math.BigDecimal.ZERO;
                BigDecimal annualRate = BigDecimal.ZERO;

                if (pre.valueEscalation() != null) {
                    // Monthly inflation is annualised by multiplying by 12, e.g. 0.0015 becomes
                    // 0.018.
                    annualRate = pre.valueEscalation().calculateTotalAnnualRate(precalc.monthlyInflationRate().multiply(BigDecimal.valueOf(12)));
                } else if (precalc.monthlyInflationRate().signum() > 0) {
                    annualRate = precalc.monthlyInflationRate().multiply(BigDecimal.valueOf(12));
                }

                if (annualRate.signum() != 0) {
                    // The change is the escalated amount for one period minus the current value; a
                    // zero annual rate leaves it at zero.
                    BigDecimal newValue = FinanceMathUtil.calculateEscalatedAmount(currentValue, annualRate, 1L);
                    reGrowth = newValue.subtract(currentValue);
                }

                // Only a non-zero change updates the property, is registered as market delta and
                // adds to totalGrowth, so appreciation appears in the snapshot's portfolio growth.
                if (reGrowth.signum() != java.math.BigDecimal.ZERO.signum()) {
                    context.updateRealEstateValue(pre.id(), currentValue.add(reGrowth));
                    context.registerMarketDelta(reGrowth);
                    totalGrowth = totalGrowth.add(reGrowth);
                }
            }
        }

        // These setters replace whatever the snapshot held for the four fields.
        snapshot.setPortfolioGrowth(totalGrowth);
        snapshot.setFeesPaid(totalFees);
        snapshot.setCashInterest(totalInterest);
        snapshot.setDebitInterestPaid(totalDebitInterest);
    }

    /**
     * Returns without changes when there are no targets or when net worth is zero or negative.
     * Otherwise it measures drift and, if any class is out of band, closes each gap of at least
     * one percent of wealth.
     */
    public void checkAndExecuteRebalancing(SimulatedUniverse universe, SimulationEngineContext context, SimulationSnapshot snapshot) {
        Collection<SimulatedTargetAllocation> targets = context.getTargetAllocations();
        if (targets == null || targets.isEmpty()) return;

        BigDecimal totalWealth = universe.getTotalNetWorth();
        if (totalWealth.signum() <= 0) return;

        Map<AssetClass, BigDecimal> currentAllocation = new HashMap<>();

        // The current allocation per class is built from positive member balances split by each
        // member's configured percentages, e.g. 100000 at 60% equities adds 60000 to equities;
        // negative balances are left out.
        for (SimulationMember member : universe.getMembers()) {
            BigDecimal balance = member.getBalance();
            if (balance.signum() <= 0) continue;

            for (Map.Entry<AssetClass, BigDecimal> entry : member.getConfig().assetAllocation().entrySet()) {
                BigDecimal classAmount = balance.multiply(entry.getValue().divide(HUNDRED, ScalePolicy.RATE_SCALE, ScalePolicy.MONEY_ROUNDING));
                currentAllocation.merge(entry.getKey(), classAmount, BigDecimal::add);
            }
        }

        // Tolerance is an absolute difference between weight fractions; without a configured value
        // it is 0.05, five percentage points.
        BigDecimal tolerance = context.getProjection().withdrawalParameters().rebalancingTolerance() != null
                ? context.getProjection().withdrawalParameters().rebalancingTolerance()
                : new BigDecimal("0.05");

        boolean needsRebalancing = false;
        // The check stops at the first target outside the band. A target of 60 gives 0.60; a
        // current weight of 0.67 differs by 0.07 and triggers rebalancing, while 0.63 does not.
        for (SimulatedTargetAllocation target : targets) {
            BigDecimal targetWeight = target.targetPercentage().divide(HUNDRED, ScalePolicy.RATE_SCALE, ScalePolicy.MONEY_ROUNDING);
            BigDecimal currentWeight = currentAllocation.getOrDefault(target.assetClass(), BigDecimal.ZERO)
                    .divide(totalWealth, ScalePolicy.RATE_SCALE, ScalePolicy.MONEY_ROUNDING);

            if (currentWeight.subtract(targetWeight).abs().compareTo(tolerance) > 0) {
                needsRebalancing = true;
                break;
            }
        }

        if (!needsRebalancing) return;

        // A missing minimum cash buffer counts as zero, so purchases may use the whole positive
        // clearing balance.
        BigDecimal minBuffer = context.getMinimumCashBuffer();

        if (minBuffer == null) {
            minBuffer = java.math.BigDecimal.ZERO;
        }

        for (SimulatedTargetAllocation target : targets) {
            BigDecimal targetWeight = target.targetPercentage().divide(HUNDRED, ScalePolicy.RATE_SCALE, ScalePolicy.MONEY_ROUNDING);
            // A positive gap means the class must be bought and a negative gap means it must be
            // sold. With 500000 of wealth and a 60% target, the target is 300000; a current 280000
            // gives a gap of 20000.
            BigDecimal targetValue = moneyAmount(totalWealth.multiply(targetWeight));
            BigDecimal currentValue = currentAllocation.getOrDefault(target.assetClass(), BigDecimal.ZERO);
            BigDecimal gap = targetValue.subtract(currentValue);

            // Gaps below one percent of total wealth are ignored
            if (gap.abs().compareTo(totalWealth.multiply(ONE_PERCENT)) < 0) continue;

            // Only the first member holding the class with a non-zero adjustment is changed; the
            // break below ends the search, so the whole gap lands on one portfolio.
            for (SimulationMember member : universe.getMembers()) {
                BigDecimal shareInPortfolio = member.getConfig().assetAllocation().getOrDefault(target.assetClass(), java.math.BigDecimal.ZERO);
                if (shareInPortfolio.signum() <= 0) continue;

                // A member holds only part of its balance in the class, so the gap is scaled up by
                // that share: a 20000 gap with 50% in the class moves 40000 into that member,
                // rounded to two decimals.
                BigDecimal adjustment = gap.divide(shareInPortfolio.divide(HUNDRED, 10, ch.horizon.finance.model.util.ScalePolicy.MONEY_ROUNDING), 2, ch.horizon.finance.model.util.ScalePolicy.MONEY_ROUNDING);

                // Purchases are limited to the clearing balance above the minimum cash buffer
                if (adjustment.signum() > 0) {
                    BigDecimal currentClearing = universe.getClearingBalance();
                    if (currentClearing == null) currentClearing = BigDecimal.ZERO;

                    // Available cash is the clearing balance minus the buffer, floored at zero:
                    // 30000 with a 10000 buffer caps a purchase at 20000, and a zero cap skips the
                    // member.
                    BigDecimal available = MoneyMath.subtract(currentClearing, minBuffer).max(BigDecimal.ZERO);
                    if (adjustment.compareTo(available) > 0) {
                        adjustment = available;
                    }
                }

                // Example: a sale of -8000 from a balance of 5000 becomes -5000, and a member with
                // a negative balance is capped at zero and skipped.
                if (adjustment.signum() < 0) {
                    adjustment = adjustment.max(member.getBalance().max(BigDecimal.ZERO).negate());
                }

                // Sales are capped at the member balance and their proceeds go to the clearing balance.
                if (adjustment.signum() == 0) continue;

                // The same adjustment is added to the member and taken from the clearing balance,
                // so purchases draw cash and negative adjustments add cash.
                context.updatePortfolioBalance(member.getId(), member.getBalance().add(adjustment));
                context.updateClearingBalance(universe.getClearingBalance().subtract(adjustment));

                context.logJournalEntry(
                        JournalCategory.MARKET,
                        JournalTransactionType.REBALANCING,
                        "journal.system.rebalancing_executed",
                        String.format("Rebalancing %s", target.assetClass()),
                        adjustment,
                        java.math.BigDecimal.ZERO,
                        adjustment,
                        null,
                        "MARKET_ENGINE",
                        member.getId(),
                        target.assetClass().name()
                );
                break;
            }
        }
    }

    /**
     * Rounds computed interest, growth, dividend, fee and rebalancing target amounts to
     * MONEY_SCALE with MONEY_ROUNDING.
     */
    private BigDecimal moneyAmount(BigDecimal value) {
        return value.setScale(ScalePolicy.MONEY_SCALE, ScalePolicy.MONEY_ROUNDING);
    }
}
