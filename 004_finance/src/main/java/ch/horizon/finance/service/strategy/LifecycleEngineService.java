/*
 * Turns age-based milestones into lifecycle events and applies them to the running simulation
 * context. checkDynamicTriggers rescans persona states and real estate on every call. It returns
 * RETIREMENT events for personas who are not yet retired and have reached their target age, and
 * REAL_ESTATE_SALE events for properties whose owner has reached the planned sale age and that
 * still carry value. executeEvent then changes the context for one event at a time. Retirement
 * stores a baseline of net worth after deferred tax, and a sale zeroes the property and its
 * mortgage, credits the net proceeds and journals them.
 */
package ch.horizon.finance.service.strategy;

import ch.horizon.finance.dto.simulation.JournalCategory;
import ch.horizon.finance.dto.simulation.JournalTransactionType;
import ch.horizon.finance.dto.simulation.SimulatedPersonaState;
import ch.horizon.finance.dto.simulation.SimulatedRealEstate;
import ch.horizon.finance.dto.simulation.SimulatedTransaction;
import ch.horizon.finance.dto.simulation.SimulatedTransactionType;
import ch.horizon.finance.dto.simulation.SimulationSnapshot;
import ch.horizon.finance.lifecycle.LifecycleEvent;
import ch.horizon.finance.lifecycle.LifecycleEventType;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.service.simulation.SimulationEngineContext;
import ch.horizon.finance.service.tax.TaxService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class LifecycleEngineService {

    /**
     * Used only to compute the capital gains tax when a property is sold.
     */
    private final TaxService taxService;

    public LifecycleEngineService(TaxService taxService) {
        this.taxService = taxService;
    }

    /**
     * Generates statically known lifecycle events for a given projection.
     * Currently this is a placeholder and returns an empty list.
     *
     * @param projection the projection under simulation
     * @return a list of statically known lifecycle events
     */
    public List<LifecycleEvent> generateStaticEvents(Projection projection) {
        List<LifecycleEvent> events = new ArrayList<>();
        // Age-based events (retirement, real estate sales) are triggered
        // dynamically in checkDynamicTriggers.
        return events;
    }

    /**
     * Checks for dynamic triggers during the simulation, i.e. personas reaching
     * their target retirement age and planned real estate sales.
     *
     * @param context    Current simulation context
     * @param currentNetWorth Current total household net worth
     * @return a list of newly triggered lifecycle events
     */
    public List<LifecycleEvent> checkDynamicTriggers(SimulationEngineContext context, BigDecimal currentNetWorth) {
        // The list is rebuilt on every call, so a condition that stays true produces the same
        // event again on the next call until executeEvent changes the state behind it.
        List<LifecycleEvent> events = new ArrayList<>();
        for (java.util.Map.Entry<Long, SimulatedPersonaState> entry : context.getUniverse().getPersonaStates().entrySet()) {
            SimulatedPersonaState pState = entry.getValue();
            // Skipping retired personas stops the retirement event from repeating once
            // executeEvent has marked the persona.
            if (!pState.isRetired()) {
                Integer targetAge = pState.getPersona().targetRetirementAge();
                // A persona without a target retirement age never produces a retirement event.
                if (targetAge != null && pState.isAgeReached(targetAge)) {
                    events.add(new LifecycleEvent(
                            context.getCurrentDate(),
                            LifecycleEventType.RETIREMENT,
                            pState.getPersona().id(),
                            "Eintritt in den Ruhestand"
                    ));
                }
            }
        }

        // Check for planned real estate sales
        for (SimulatedRealEstate pre : context.getRealEstates()) {
            // A sale needs both a planned sale age and an owner, because the owner's age is what
            // triggers it.
            if (pre.plannedSaleAge() != null && pre.ownerId() != null) {
                int currentAge = context.getAge(pre.ownerId());
                // The check is >=, so the sale fires at the planned age and at any later age.
                if (currentAge >= pre.plannedSaleAge()) {
                    BigDecimal currentValue = context.getRealEstateValue(pre.id());
                    // executeEvent sets a sold property's value to zero, so this check keeps the
                    // same sale from firing again. A null or non-positive value also suppresses
                    // the event.
                    if (currentValue != null && currentValue.signum() > 0) {
                        events.add(new LifecycleEvent(
                                context.getCurrentDate(),
                                LifecycleEventType.REAL_ESTATE_SALE,
                                pre.id(),
                                "Geplanter Verkauf der Immobilie: " + pre.name()
                        ));
                    }
                }
            }
        }

        return events;
    }

    /**
     * Applies one event to the context, and events of any other type do nothing. Re-checking
     * isRetired turns a duplicate retirement event into a no-op, and a sale event whose property
     * id is unknown is ignored.
     */
    public void executeEvent(LifecycleEvent event, SimulationEngineContext context, SimulationSnapshot snapshot) {
        if (event.type() == LifecycleEventType.RETIREMENT) {
            Long personaId = event.targetId();
            if (!context.isRetired(personaId)) {
                SimulatedPersonaState pState = context.getUniverse().getPersonaStates().get(personaId);
                
                // Capture effective net worth at the moment of retirement to establish the baseline
                BigDecimal grossNw = context.getTotalNetWorth();
                // Deferred tax from the tax engine is subtracted so that the retirement baseline
                // is net of latent tax rather than gross.
                BigDecimal latentTax = context.getTaxEngine().calculateDeferredTaxLiability(context.getUniverse(), context, context.getWithdrawalStrategyService());
                // Floored at zero: with a gross worth of 100,000 and a latent tax of 120,000, the
                // baseline is 0, not -20,000.
                BigDecimal netNw = grossNw.subtract(latentTax).max(BigDecimal.ZERO);

                pState.markAsRetired(context.getCurrentDate(), netNw, context.getCumulativeInflationFactor());

                // Initialize household retirement baseline if not yet set (first retiring person wins)
                if (context.getHouseholdInitialRetirementNetWorthBasis() == null || context.getHouseholdInitialRetirementNetWorthBasis().signum() == 0) {
                    // The household baseline is set only when it is absent or zero, so the first
                    // persona to retire fixes it. A missing or non-positive target SWR leaves it
                    // unset.
                    BigDecimal targetSwrRate = context.getProjection().withdrawalParameters().targetSwrRate();
                    if (targetSwrRate != null && targetSwrRate.signum() > 0) {
                        // The SWR is given in percent: with netNw at 1,000,000 and targetSwrRate
                        // at 4, the rate becomes 0.04 and the initial budget 40,000.
                        BigDecimal initialBudget = netNw.multiply(targetSwrRate.divide(BigDecimal.valueOf(100), 10, RoundingMode.HALF_UP));
                        context.setHouseholdInitialRetirementBudget(initialBudget, context.getCumulativeInflationFactor(), netNw);
                    }
                }

                String personaName = pState.getPersona().name();
                context.logEvent(JournalCategory.LIFECYCLE, "journal.lifecycle.retirement", null, personaName);
            }
        } else if (event.type() == LifecycleEventType.REAL_ESTATE_SALE) {
            Long preId = event.targetId();
            // Linear search by id over the context's properties, yielding null when no property
            // matches.
            SimulatedRealEstate pre = context.getRealEstates().stream()
                    .filter(p -> p.id().equals(preId))
                    .findFirst()
                    .orElse(null);
            
            if (pre != null) {
                BigDecimal marketValue = context.getRealEstateValue(preId);
                BigDecimal mortgage = context.getMortgageBalance(preId);
                
                // Calculate capital gains tax if applicable
                BigDecimal purchasePrice = pre.purchasePrice() != null ? pre.purchasePrice() : marketValue;
                // When no purchase price is recorded, the market value is used as purchase price,
                // so the taxable base journaled below becomes zero.
                BigDecimal capitalGainsTax = this.taxService.calculateRealEstateCapitalGainsTax(
                        marketValue,
                        purchasePrice,
                        pre.purchaseDate(),
                        context.getCurrentDate(),
                        context.getCumulativeInflationFactor()
                );

                // Example: a value of 800,000, a mortgage of 500,000 and a tax of 20,000 give
                // 280,000. The result is not floored, so a mortgage above the value credits a
                // negative amount as it is.
                BigDecimal netProceeds = marketValue.subtract(mortgage).subtract(capitalGainsTax);

                // Liquidate real estate
                context.updateRealEstateValue(preId, BigDecimal.ZERO);
                // Zeroing the value and the mortgage together takes the property off the balance
                // sheet and stops the sale trigger from firing again.
                context.updateMortgageBalance(preId, BigDecimal.ZERO);

                // Proceeds go to the primary cash member by default,
                // unless a specific reinvestmentPortfolioId is given.
                Long targetPortfolioId = pre.reinvestmentPortfolioId() != null 
                        ? pre.reinvestmentPortfolioId() 
                        : context.getPrimaryCashMemberId();

                // Proceeds meant for the primary cash member go into the clearing balance, and any
                // other target id is credited to that portfolio's balance.
                if (targetPortfolioId.equals(context.getPrimaryCashMemberId())) {
                    context.updateClearingBalance(context.getClearingBalance().add(netProceeds));
                } else {
                    BigDecimal currentPortfolioBalance = context.getPortfolioBalance(targetPortfolioId);
                    context.updatePortfolioBalance(targetPortfolioId, currentPortfolioBalance.add(netProceeds));
                }

                // Audit-only registration, after the liquidity update
                context.registerTransaction(SimulatedTransaction.ofAudit(
                        SimulatedTransactionType.CASHFLOW,
                        netProceeds,
                        targetPortfolioId,
                        "Erlös aus Immobilienverkauf: " + pre.name(),
                        context.getCurrentDate(),
                        pre.id(),
                        "REAL_ESTATE_SALE",
                        null,
                        null,
                        false));

                // Record capital gains tax as a real expense drain
                if (capitalGainsTax.signum() > 0) {
                    // The tax has already been netted out of the credited proceeds, and it is also
                    // registered here as a negative organic delta.
                    context.registerOrganicDelta(capitalGainsTax.negate());

                    // Journaled as a TAX transaction on the primary cash member, with the gain
                    // (market value minus purchase price) as the taxable base.
                    context.registerJournaledTransaction(
                            SimulatedTransactionType.TAX,
                            capitalGainsTax.negate(),
                            context.getPrimaryCashMemberId(),
                            "journal.fiscal.tax.real_estate_sale",
                            JournalCategory.FISCAL,
                            JournalTransactionType.FISCAL_TAX,
                            "Grundstückgewinnsteuer beim Verkauf von: " + pre.name(),
                            marketValue.subtract(purchasePrice), // taxableBase
                            capitalGainsTax, // taxAmount
                            pre.id(),
                            "LIFECYCLE_ENGINE",
                            null,
                            null
                    );
                }

                // Detailed Journal Entry
                context.logJournalEntry(
                        JournalCategory.LIFECYCLE,
                        JournalTransactionType.CASHFLOW_INCOME,
                        "journal.lifecycle.real_estate_sale",
                        "Immobilienverkauf: Marktwert " + marketValue + ", abzüglich Hypothek " + mortgage + " und Steuer " + capitalGainsTax + ". Nettoerlös investiert.",
                        netProceeds,
                        BigDecimal.ZERO,
                        netProceeds,
                        pre.id(),
                        pre.name(),
                        targetPortfolioId,
                        "Zielportfolio"
                );
            }
        }
    }
}
