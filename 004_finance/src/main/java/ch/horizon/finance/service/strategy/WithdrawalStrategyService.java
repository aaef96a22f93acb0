/*
 * Moves money between the clearing balance and the household's portfolio members. Withdrawals draw
 * a net amount from liquidatable members in ascending priority rank, while planned liquidations
 * empty a member once in the month its persona reaches the configured age. Both go through
 * processSingleMemberWithdrawal, which grosses up for FX spread, liquidation fee and tax, then
 * updates the portfolio and clearing balances, the organic delta, the tax state, the snapshot and
 * the journal. Surplus cash is invested into private-asset members in investment-priority order.
 */
package ch.horizon.finance.service.strategy;

import ch.horizon.finance.dto.simulation.JournalCategory;
import ch.horizon.finance.dto.simulation.JournalTransactionType;
import ch.horizon.finance.dto.simulation.SimulatedPersona;
import ch.horizon.finance.dto.simulation.SimulatedTransactionType;
import ch.horizon.finance.dto.simulation.SimulationMember;
import ch.horizon.finance.dto.simulation.SimulationSnapshot;
import ch.horizon.finance.model.tax.TaxClassification;
import ch.horizon.finance.model.util.MoneyMath;
import ch.horizon.finance.model.util.ScalePolicy;
import ch.horizon.finance.service.simulation.SimulationEngineContext;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class WithdrawalStrategyService {

    /**
     * Converts percentage inputs such as the FX spread and the tax rate into fractions.
     */
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);
    /**
     * Lower bound for the tax and FX factors used as divisors. A 100 % tax rate gives a factor of
     * 0, which becomes 0.01, so the gross-up is 100 × net and is then capped by the balance.
     */
    private static final BigDecimal MIN_FACTOR = new BigDecimal("0.01");

    public void executeWithdrawal(SimulationEngineContext context, BigDecimal netToWithdraw, SimulationSnapshot snapshot) {
        // Null, zero or negative requests do nothing.
        if (netToWithdraw == null || netToWithdraw.signum() <= 0) return;

        // Dynamische Auslese der liquidierbaren Ziel-Konten
        List<SimulationMember> candidates = getWithdrawalCandidates(context);

        BigDecimal remainingToWithdraw = netToWithdraw;

        // Gruppiere nach Rang-Stufe, Ränge aufsteigend abarbeiten
        Map<Integer, List<SimulationMember>> rankGroups = candidates.stream()
                .collect(Collectors.groupingBy(m -> m.getConfig().withdrawalPriority()));

        // Ranks are processed from lowest to highest. groupingBy throws on a null
        // withdrawalPriority, so every candidate needs one.
        List<Integer> sortedRanks = new ArrayList<>(rankGroups.keySet());
        sortedRanks.sort(Integer::compareTo);

        for (Integer rank : sortedRanks) {
            if (remainingToWithdraw.signum() <= 0) break;

            List<SimulationMember> group = rankGroups.get(rank);
            for (SimulationMember member : group) {
                BigDecimal balance = member.getBalance();
                // A member whose balance is not positive at this point is skipped, since
                // processSingleMemberWithdrawal would return zero anyway.
                if (balance.signum() <= 0) continue;

                // Entnahme des verbleibenden Netto-Bedarfs aus diesem Konto
                BigDecimal actualNetWithdrawn = processSingleMemberWithdrawal(
                        context, member, remainingToWithdraw, false, "Laufende Liquiditätsdeckung", snapshot);
                
                // Abzug vom verbleibenden Bedarf (da actualNetWithdrawn bereits netto in Clearing ist)
                remainingToWithdraw = remainingToWithdraw.subtract(actualNetWithdrawn);
                // When all candidates are exhausted before the need is met, the remainder is left
                // unwithdrawn without further action.
                if (remainingToWithdraw.signum() <= 0) break;
            }
        }
    }

    /**
     * Prüft für alle Portfolios des Haushalts, ob für diesen Monat eine gestaffelte Entnahme
     * (Liquidation bei Erreichen des geplanten Alters) ansteht.
     */
    public void processPlannedLiquidations(SimulationEngineContext context, SimulationSnapshot snapshot) {
        // Every member is checked each month, not only the liquidatable withdrawal candidates;
        // liquidatability is tested only once the age condition holds.
        for (SimulationMember member : context.getSimulationMembers()) {
            Integer plannedAge = member.getConfig().plannedLiquidationAge();
            if (plannedAge == null || plannedAge <= 0) continue;

            SimulatedPersona persona = member.getPersona();
            if (persona == null) continue;

            int currentAge = context.getAge(persona.id());
            int previousAge = context.getPreviousAge(persona.id());

            // Wir lösen die Liquidation genau in dem Monat aus, wo das geplante Alter erreicht wird
            if (currentAge >= plannedAge && previousAge < plannedAge) {
                BigDecimal balance = member.getBalance();
                if (balance.signum() > 0 && member.isLiquidatable(context)) {
                    // The net proceeds go to clearing; the returned amount is not needed here.
                    processSingleMemberWithdrawal(context, member, balance, true, "Geplante gestaffelte Entnahme", snapshot);
                }
            }
        }
    }

    /**
     * Führt eine Entnahme aus einem einzelnen Portfolio/Konto des Haushalts aus.
     * @param fullLiquidation Wenn true, wird das gesamte Konto komplett aufgelöst (ignoriert die Cap bei netAmountDesired).
     */
    public BigDecimal processSingleMemberWithdrawal(SimulationEngineContext context, SimulationMember member, BigDecimal netAmountDesired, boolean fullLiquidation, String reason, SimulationSnapshot snapshot) {
        BigDecimal balance = member.getBalance();
        if (balance.signum() <= 0) return BigDecimal.ZERO;

        // Stays zero for same-currency portfolios, so fxFactor is 1.
        BigDecimal fxRate = BigDecimal.ZERO;

        String portfolioCurrency = member.getConfig().currency().name();
        String clearingCurrency = context.getScenario().currency().name();

        if (!portfolioCurrency.equals(clearingCurrency)) {
            // The scenario's spread is given in percent and is divided by 100 before
            // MoneyMath.rate; a null spread means no charge.
            fxRate = MoneyMath.rate(context.getScenario().fxSpread() != null ? context.getScenario().fxSpread().divide(HUNDRED, ScalePolicy.RATE_SCALE, ScalePolicy.MONEY_ROUNDING) : BigDecimal.ZERO);
        }
        BigDecimal fxFactor = BigDecimal.ONE.subtract(fxRate);
        // The desired net amount, or the balance if it is null, is passed as the amount for the
        // effective tax rate. The rate is in percent.
        BigDecimal taxRate = context.getEffectiveTaxRate(member.getTargetPortfolio(), context, netAmountDesired != null ? netAmountDesired : balance);
        BigDecimal taxFactor = BigDecimal.ONE.subtract(taxRate.divide(HUNDRED, ScalePolicy.RATE_SCALE, ScalePolicy.MONEY_ROUNDING));
        BigDecimal liquidationFee = member.getCachedLiquidationFee();

        if (fullLiquidation) {
            BigDecimal fxSpreadAmount = moneyAmount(balance.multiply(fxRate));
            // Spread and fee are deducted before tax, and the base is floored at zero. The net is
            // whatever remains after tax, and the balance is zeroed regardless.
            BigDecimal taxableBase = MoneyMath.subtract(MoneyMath.subtract(balance, fxSpreadAmount), liquidationFee).max(BigDecimal.ZERO);
            BigDecimal taxAmount = moneyAmount(taxableBase.multiply(taxRate.divide(HUNDRED, ScalePolicy.RATE_SCALE, ScalePolicy.MONEY_ROUNDING)));
            BigDecimal actualNet = taxableBase.subtract(taxAmount).max(BigDecimal.ZERO);

            context.updatePortfolioBalance(member.getId(), BigDecimal.ZERO);
            context.updateClearingBalance(MoneyMath.add(context.getClearingBalance(), actualNet));
            // Records the loss from spread, fee and tax as a negative organic delta, while the tax
            // state receives the full gross balance.
            context.registerOrganicDelta(actualNet.subtract(balance));
            context.getTaxState().addCapitalWithdrawal(balance);

            if (taxAmount.signum() > 0) {
                snapshot.setCapitalWithdrawalTaxesPaid(snapshot.getCapitalWithdrawalTaxesPaid().add(taxAmount));
                context.registerJournaledTransaction(SimulatedTransactionType.TAX, taxAmount.negate(), context.getPrimaryCashMemberId(), "journal.fiscal.tax.capital_withdrawal", JournalCategory.FISCAL, JournalTransactionType.FISCAL_TAX, "Kapitalbezugssteuer auf Portfolio-Liquidation", taxableBase, taxAmount, member.getId(), "WITHDRAWAL_ENGINE", null, null);
            }
            return actualNet;
        } else {
            // Grosses up the net by the tax factor, adds the fee, then divides by the FX factor,
            // rounding up so the gross is not short. Example: 1000 net at 10 % tax with a fee of
            // 20 and no FX gives about 1131.11 gross, tax 111.11, net about 1000.00.
            BigDecimal adjGross = netAmountDesired.divide(taxFactor.max(MIN_FACTOR), 10, RoundingMode.HALF_UP);
            BigDecimal grossWithdrawal = adjGross.add(liquidationFee).divide(fxFactor.max(MIN_FACTOR), 10, RoundingMode.UP);
            // Capped at the balance, in which case the net falls below the request and the
            // caller's remaining need stays positive.
            BigDecimal actualGross = grossWithdrawal.min(balance);
            BigDecimal taxAmount = moneyAmount(actualGross.subtract(liquidationFee).multiply(taxRate.divide(HUNDRED, ScalePolicy.RATE_SCALE, ScalePolicy.MONEY_ROUNDING)));
            // Net is the FX-adjusted gross minus fee and tax, floored at zero and rounded to money
            // scale.
            BigDecimal actualNet = moneyAmount(MoneyMath.subtract(MoneyMath.subtract(actualGross.multiply(fxFactor), liquidationFee), taxAmount).max(BigDecimal.ZERO));

            context.updatePortfolioBalance(member.getId(), balance.subtract(actualGross));
            context.updateClearingBalance(MoneyMath.add(context.getClearingBalance(), actualNet));
            context.registerOrganicDelta(actualNet.subtract(actualGross));
            context.getTaxState().addCapitalWithdrawal(actualGross);

            if (taxAmount.signum() > 0) {
                snapshot.setCapitalWithdrawalTaxesPaid(snapshot.getCapitalWithdrawalTaxesPaid().add(taxAmount));
                // Tax is booked as a negative amount against the primary cash member, with the
                // member recorded as the source.
                context.registerJournaledTransaction(SimulatedTransactionType.TAX, taxAmount.negate(), context.getPrimaryCashMemberId(), "journal.fiscal.tax.capital_withdrawal", JournalCategory.FISCAL, JournalTransactionType.FISCAL_TAX, "Kapitalbezugssteuer auf Portfolio-Entnahme", actualGross.subtract(liquidationFee), taxAmount, member.getId(), "WITHDRAWAL_ENGINE", null, null);
            }
            return actualNet;
        }
    }

    /**
     * Investiert überschüssiges Vermögen (Überschüsse in Clearing) in Privatvermögen-Konten.
     */
    public void executeInvestment(SimulationEngineContext context, BigDecimal amount, SimulationSnapshot snapshot) {
        if (amount == null || amount.signum() <= 0) return;

        // Ziele: Nur Konten vom Typ PRIVATE_ASSETS, sortiert nach Investitions-Priorität
        List<SimulationMember> candidates = context.getSimulationMembers().stream()
                .filter(m -> m.getConfig().taxClassification() == TaxClassification.PRIVATE_ASSETS)
                .sorted(Comparator.comparingInt(m -> m.getConfig().investmentPriority()))
                .toList();

        if (candidates.isEmpty()) return;

        BigDecimal remainingToInvest = amount;
        for (SimulationMember member : candidates) {
            if (remainingToInvest.signum() <= 0) break;

            // Wir investieren den Betrag voll ein.
            BigDecimal investment = remainingToInvest;
            
            context.updatePortfolioBalance(member.getId(), member.getBalance().add(investment));
            context.updateClearingBalance(MoneyMath.subtract(context.getClearingBalance(), investment));
            
            context.registerJournaledTransaction(
                    SimulatedTransactionType.INVESTMENT,
                    investment,
                    member.getId(),
                    "journal.system.surplus_invested",
                    JournalCategory.MARKET,
                    JournalTransactionType.PORTFOLIO_INVESTMENT,
                    "Reinvestition von Cash-Überschuss",
                    null, null, member.getId(), "WITHDRAWAL_ENGINE", null, null);
            
            snapshot.setPortfolioInvestmentsGross(snapshot.getPortfolioInvestmentsGross().add(investment));
            // No fee or FX spread applies on this path, so the gross and net investment totals
            // grow by the same amount.
            snapshot.setPortfolioInvestmentsNet(snapshot.getPortfolioInvestmentsNet().add(investment));

            remainingToInvest = remainingToInvest.subtract(investment);
        }
    }

    /**
     * Candidates need a positive balance and must report themselves as liquidatable in the current
     * context.
     */
    private List<SimulationMember> getWithdrawalCandidates(SimulationEngineContext context) {
        return context.getSimulationMembers().stream()
                .filter(m -> m.getBalance().signum() > 0 && m.isLiquidatable(context))
                .toList();
    }

    /**
     * Rounds to the money scale using the money rounding mode from ScalePolicy.
     */
    private BigDecimal moneyAmount(BigDecimal value) {
        return value.setScale(ScalePolicy.MONEY_SCALE, ScalePolicy.MONEY_ROUNDING);
    }
}
