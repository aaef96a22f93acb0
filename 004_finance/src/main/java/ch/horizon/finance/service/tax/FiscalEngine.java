/*
 * Runs the simulation's year-end fiscal step. TaxEngine first computes and books the year's income
 * tax, wealth tax and AHV contributions. A withdrawal check then compares the household's net
 * withdrawals for the year with the initial retirement budget, scaled by inflation since that
 * budget was set. The check only reads the universe's tax state and inflation factors, and on an
 * overrun it writes a liquidity warning to the journal through the context; it moves no money. The
 * check runs even in years TaxEngine treats as tax exempt, because that exemption only returns
 * early inside calculateAnnualTaxes.
 */
package ch.horizon.finance.service.tax;

import ch.horizon.finance.dto.simulation.JournalCategory;
import ch.horizon.finance.dto.simulation.SimulatedPersonaState;
import ch.horizon.finance.dto.simulation.SimulatedUniverse;
import ch.horizon.finance.dto.simulation.SimulationSnapshot;
import ch.horizon.finance.service.simulation.SimulationEngineContext;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.springframework.stereotype.Service;

@Service
public class FiscalEngine {

    private final TaxEngine taxEngine;

    public FiscalEngine(TaxEngine taxEngine) {
        this.taxEngine = taxEngine;
    }

    public void processYearEnd(SimulatedUniverse universe, SimulationEngineContext context, SimulationSnapshot snapshot) {
        taxEngine.calculateAnnualTaxes(universe, context, snapshot);

        // Liquiditäts-Wächter / SWR Check
        checkSafeWithdrawalRate(universe, context);
    }

    /**
     * Nothing is logged when there were no net withdrawals, or when the initial budget or the
     * initial inflation factor is null or not positive; that guard also keeps the division below
     * away from zero.
     */
    private void checkSafeWithdrawalRate(SimulatedUniverse universe, SimulationEngineContext context) {
        BigDecimal annualWithdrawals = universe.getTaxState().getAnnualWithdrawalsNet();

        if (annualWithdrawals.signum() > 0) {
            BigDecimal initialBudget = universe.getHouseholdInitialRetirementBudget();
            BigDecimal initialInflation = universe.getHouseholdInitialRetirementInflationFactor();

            if (initialBudget == null || initialBudget.signum() <= 0 || initialInflation == null || initialInflation.signum() <= 0) {
                return;
            }

            BigDecimal currentInflation = universe.getCumulativeInflationFactor();
            BigDecimal inflationAdjustment = currentInflation.divide(initialInflation, 10, RoundingMode.HALF_UP);
            // The limit is the initial budget times the ratio of the current to the initial
            // cumulative inflation. For example, a budget of 60000 set at factor 1.00 with a
            // current factor of 1.10 gives a limit of 66000.00, so withdrawals of 70000 are logged
            // with an exceedance of 4000.00.
            BigDecimal maxHouseholdSwrAmount = initialBudget.multiply(inflationAdjustment).setScale(2, RoundingMode.HALF_UP);

            if (maxHouseholdSwrAmount.signum() > 0 && annualWithdrawals.compareTo(maxHouseholdSwrAmount) > 0) {
                String referenceName = "Haushalt";
                // The warning carries the persona's name only when the universe holds exactly one
                // persona; with two or more personas it names the household.
                if (universe.getPersonaStates().size() == 1) {
                    referenceName = universe.getPersonaStates().values().iterator().next().getPersona().name();
                }
                BigDecimal exceedance = annualWithdrawals
                        .subtract(maxHouseholdSwrAmount)
                        .max(BigDecimal.ZERO)
                        .setScale(2, RoundingMode.HALF_UP);
                context.logEvent(
                        JournalCategory.LIQUIDITY,
                        "journal.warning.swr_exceeded",
                        annualWithdrawals,
                        referenceName + " | Limit " + maxHouseholdSwrAmount + " | Ueberschreitung " + exceedance
                );
            }
        }
    }
}
