/*
 * Monthly withdrawal policy that keeps the clearing balance at the context's minimum cash buffer.
 * Each call first runs any planned liquidations, and in January it re-evaluates guardrails, which
 * may ratchet the budget through the context or set a 0.90 cut factor. A shortfall is then
 * withdrawn up to a monthly safe-withdrawal cap scaled by that factor, where mandatory costs may
 * exceed the cap but are journaled. A surplus is invested when the projection enables it. The
 * guardrail factor is instance state, so it carries over from one January evaluation to the next.
 */
package ch.horizon.finance.service.strategy;

import ch.horizon.finance.dto.simulation.JournalCategory;
import ch.horizon.finance.dto.simulation.SimulatedUniverse;
import ch.horizon.finance.dto.simulation.SimulationSnapshot;
import ch.horizon.finance.service.simulation.SimulationEngineContext;
import ch.horizon.finance.service.simulation.WithdrawalPolicy;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class SwrWithdrawalPolicy implements WithdrawalPolicy {

    /**
     * Performs the actual liquidations, withdrawals and investments; this class only decides the
     * amounts.
     */
    private final WithdrawalStrategyService withdrawalService;
    /**
     * Multiplier on the monthly cap: 1 normally, 0.90 after a guardrail cut. It changes only in
     * evaluateGuardrails, so it stays fixed for the eleven months between January evaluations.
     */
    private java.math.BigDecimal currentGuardrailFactor = java.math.BigDecimal.ONE;

    public SwrWithdrawalPolicy(WithdrawalStrategyService withdrawalService) {
        this.withdrawalService = withdrawalService;
    }

    @Override
    public void process(SimulatedUniverse universe, SimulationEngineContext context, 
                        SimulationSnapshot snapshot, boolean isMandatory) {
        
        // 1. Gestaffelte Entnahmen für diesen Monat prüfen (z.B. frühzeitige Liquidation)
        withdrawalService.processPlannedLiquidations(context, snapshot);

        BigDecimal minBuffer = context.getMinimumCashBuffer();
        // A null clearing balance counts as zero, so the full buffer becomes the deficit.
        BigDecimal currentClearing = universe.getClearingBalance() != null ? universe.getClearingBalance() : BigDecimal.ZERO;

        // Guardrails-Evaluation (1x pro Jahr im Januar)
        if (context.getCurrentDate().getMonthValue() == 1) {
            // Runs before the cap is computed, so a cut or reset made this January already applies
            // to this month's withdrawal.
            evaluateGuardrails(universe, context);
        }

        // Example: a buffer of 5000 and clearing of 2000 give a desired deficit of 3000. A
        // clearing balance exactly equal to the buffer takes neither branch.
        if (currentClearing.compareTo(minBuffer) < 0) {
            // Liquiditätsbedarf besteht
            BigDecimal desiredDeficit = minBuffer.subtract(currentClearing);
            
            // 2. Maximale Entnahme gemäss SWR (oder theoretisch unendlich)
            BigDecimal maxAllowedWithdrawal = calculateMaxAllowedSwrWithdrawal(universe, context).multiply(currentGuardrailFactor).setScale(2, RoundingMode.HALF_UP);

            BigDecimal finalDeficit;
            // Continuing the example with a cap of 2500 and a factor of 0.90, the cap becomes
            // 2250.00. Mandatory spending withdraws the full 3000 and logs an overrun of 750.
            // Flexible spending withdraws 2250 and logs a liquidity crunch of 750.
            if (isMandatory) {
                // Fixkosten (Miete/Versicherungen) gehen vor -> Limit ignorieren
                finalDeficit = desiredDeficit;
                if (desiredDeficit.compareTo(maxAllowedWithdrawal) > 0) {
                    context.logEvent(JournalCategory.FISCAL, "journal.fiscal.mandatory_overrun", 
                        desiredDeficit.subtract(maxAllowedWithdrawal), "SWR-Wächter (Überschreitung für Fixkosten)");
                }
            } else {
                // Flexible Kosten (Lifestyle): Limit beachten
                if (maxAllowedWithdrawal.compareTo(desiredDeficit) < 0) {
                    context.logEvent(JournalCategory.LIQUIDITY, "journal.liquidity.crunch", 
                        desiredDeficit.subtract(maxAllowedWithdrawal), "SWR-Wächter");
                }
                finalDeficit = desiredDeficit.min(maxAllowedWithdrawal);
            }

            // Entnahme ausführen, falls ein positiver Betrag verbleibt
            if (finalDeficit.signum() > 0) {
                // A zero cap leaves finalDeficit at zero in the flexible case, so no withdrawal is
                // attempted.
                withdrawalService.executeWithdrawal(context, finalDeficit, snapshot);
            }
        } else if (currentClearing.compareTo(minBuffer) > 0) {
            // Reinvestition: Nur wenn aktiviert
            if (context.getProjection().withdrawalParameters().investSurplus()) {
                // The whole excess above the buffer is handed on; the buffer itself stays in
                // clearing.
                BigDecimal surplus = currentClearing.subtract(minBuffer);
                withdrawalService.executeInvestment(context, surplus, snapshot);
            }
        }
    }

    /**
     * Compares after-tax net worth with the inflation-adjusted starting basis. Above 120 % of that
     * basis the budget is ratcheted and the factor reset to 1. Otherwise it cuts to 0.90 when the
     * current withdrawal rate exceeds 120 % of the target rate, and resets to 1 when it does not.
     */
    private void evaluateGuardrails(SimulatedUniverse universe, SimulationEngineContext context) {
        java.math.BigDecimal initialNetWorth = universe.getHouseholdInitialRetirementNetWorthBasis();
        java.math.BigDecimal targetSwrRate = context.getProjection().withdrawalParameters().targetSwrRate();
        
        // Without a positive starting net worth or target rate, the previous factor is kept
        // unchanged.
        if (initialNetWorth == null || initialNetWorth.signum() <= 0 || targetSwrRate == null || targetSwrRate.signum() <= 0) return;

        java.math.BigDecimal currentNetWorth = universe.getTotalNetWorth();
        java.math.BigDecimal latentTax = context.getTaxEngine().calculateDeferredTaxLiability(universe, context, context.getWithdrawalStrategyService());
        // Subtracts deferred tax and floors the result at 1.00, so the rate division below never
        // divides by zero or by a negative amount.
        java.math.BigDecimal currentNetWorthAfterTax = currentNetWorth.subtract(latentTax).max(new java.math.BigDecimal("1.00"));

        java.math.BigDecimal currentInflation = universe.getCumulativeInflationFactor();
        java.math.BigDecimal initialInflation = universe.getHouseholdInitialRetirementInflationFactor();
        // Ratio of cumulative inflation now to inflation at retirement start; e.g. 1.32 / 1.20 =
        // 1.1.
        java.math.BigDecimal inflationAdjustment = currentInflation.divide(initialInflation, 10, java.math.RoundingMode.HALF_UP);

        java.math.BigDecimal realNetWorthBasis = initialNetWorth.multiply(inflationAdjustment);
        // Example: a starting net worth of 1,000,000 with an adjustment of 1.1 gives a basis of
        // 1,100,000 and a threshold of 1,320,000. An after-tax worth of 1,400,000 at a 4 % target
        // then yields a new annual budget of 56,000.
        java.math.BigDecimal ratchetThreshold = realNetWorthBasis.multiply(new java.math.BigDecimal("1.20"));
        
        if (currentNetWorthAfterTax.compareTo(ratchetThreshold) > 0) {
            java.math.BigDecimal newAnnualBudget = currentNetWorthAfterTax.multiply(targetSwrRate.divide(java.math.BigDecimal.valueOf(100L), 10, java.math.RoundingMode.HALF_UP));
            context.triggerSwrRatchet(newAnnualBudget, currentInflation, currentNetWorthAfterTax);
            currentGuardrailFactor = java.math.BigDecimal.ONE;
            return;
        }

        java.math.BigDecimal currentAnnualBudgetNominal = universe.getHouseholdInitialRetirementBudget().multiply(inflationAdjustment);
        // Rate is expressed in percent. Example: a budget of 40,000 × 1.1 = 44,000 against 800,000
        // after tax gives 5.5.
        java.math.BigDecimal currentWithdrawalRate = currentAnnualBudgetNominal.divide(currentNetWorthAfterTax, 10, java.math.RoundingMode.HALF_UP)
                             .multiply(java.math.BigDecimal.valueOf(100L));

        java.math.BigDecimal cutThreshold = targetSwrRate.multiply(new java.math.BigDecimal("1.20"));
        // With a 4 % target the cut threshold is 4.8, so 5.5 triggers the 0.90 factor.
        if (currentWithdrawalRate.compareTo(cutThreshold) > 0) {
            currentGuardrailFactor = new java.math.BigDecimal("0.90"); // Sofortige Korrektur
            context.logEvent(JournalCategory.SYSTEM, "journal.system.swr_guardrail_cut", currentWithdrawalRate, "Guyton-Klinger");
        } else {
            currentGuardrailFactor = java.math.BigDecimal.ONE;
        }
    }

    /**
     * Berechnet die maximal erlaubte Entnahme gemäss Safe Withdrawal Rate oder technischem Limit.
     */
    private BigDecimal calculateMaxAllowedSwrWithdrawal(SimulatedUniverse universe, SimulationEngineContext context) {
        // The 999999999 value is returned as a practically unlimited cap; multiplying it by the
        // guardrail factor keeps it far above any deficit.
        BigDecimal targetSwrRate = context.getProjection().withdrawalParameters().targetSwrRate();
        if (targetSwrRate == null || targetSwrRate.signum() <= 0) {
            // Ohne SWR praktisch unbegrenzte Entnahme
            return new BigDecimal("999999999"); 
        }

        BigDecimal householdBudget = universe.getHouseholdInitialRetirementBudget();

        // When a household budget exists, only its inflation-adjusted monthly share limits the
        // withdrawal; the target rate serves only as the gate above. Example: 48,000 × 1.05 / 12 =
        // 4200.00.
        if (householdBudget != null && householdBudget.signum() > 0) {
            BigDecimal currentInflation = universe.getCumulativeInflationFactor();
            BigDecimal initialInflation = universe.getHouseholdInitialRetirementInflationFactor();
            BigDecimal inflationAdjustment = currentInflation.divide(initialInflation, 10, RoundingMode.HALF_UP);

            BigDecimal annualSwrAmount = householdBudget.multiply(inflationAdjustment);
            return annualSwrAmount.divide(BigDecimal.valueOf(12), 2, RoundingMode.HALF_UP);
        }

        // Kein Haushaltsbudget: Maximum der SWR-Beträge aller pensionierten Personen
        BigDecimal maxHouseholdSwrAmount = BigDecimal.ZERO;

        // Personas who are not retired, or who lack a positive starting net worth or inflation
        // factor, are skipped.
        for (Long personaId : universe.getPersonaStates().keySet()) {
            if (context.isRetired(personaId)) {
                BigDecimal initialNetWorth = context.getInitialRetirementNetWorth(personaId);
                BigDecimal initialInflation = context.getInitialRetirementInflationFactor(personaId);

                if (initialNetWorth != null && initialNetWorth.signum() > 0 && initialInflation != null && initialInflation.signum() > 0) {
                    BigDecimal currentInflation = universe.getCumulativeInflationFactor();
                    BigDecimal inflationAdjustment = currentInflation.divide(initialInflation, 10, RoundingMode.HALF_UP);

                    // Example: 600,000 at 4 % gives 24,000 a year; with an adjustment of 1.0 that
                    // is 2000.00 a month.
                    BigDecimal annualSwrAmount = initialNetWorth.multiply(targetSwrRate.divide(BigDecimal.valueOf(100L), 10, RoundingMode.HALF_UP))
                                                                .multiply(inflationAdjustment);
                    BigDecimal monthlySwrAmount = annualSwrAmount.divide(BigDecimal.valueOf(12), 2, RoundingMode.HALF_UP);

                    // Takes the largest per-persona amount rather than the sum, so two retirees at
                    // 2000 and 1500 allow 2000.
                    if (monthlySwrAmount.compareTo(maxHouseholdSwrAmount) > 0) {
                        maxHouseholdSwrAmount = monthlySwrAmount;
                    }
                }
            }
        }

        // Wenn niemand im Household in Rente ist oder keine SWR greift, theoretisch unendliches Limit (Fallback)
        return maxHouseholdSwrAmount.signum() > 0 ? maxHouseholdSwrAmount : new BigDecimal("999999999");
    }
}
