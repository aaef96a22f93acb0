package ch.horizon.finance.dto.simulation;

import ch.horizon.finance.lifecycle.LifecycleEvent;
import ch.horizon.finance.lifecycle.LifecycleEventType;
import ch.horizon.finance.model.simulation.SimulationStateContext;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * DTO: Holds the ephemeral state and decision-logic of a persona during a specific simulation run.
 * Handles age updates and triggers based on date calculations rather than month counters.
 */
public class SimulatedPersonaState {
    private final SimulatedPersona persona;

    private int currentAge;
    private int previousAge; // Needed to detect the exact crossing of a birthday

    // Lifecycle State
    private boolean retired = false;
    private boolean previousRetired = false;
    private BigDecimal retirementDegree = BigDecimal.ZERO;
    private LocalDate retirementDate;

    // Captured values at the moment of retirement
    private BigDecimal initialRetirementNetWorth = BigDecimal.ZERO;
    private BigDecimal initialRetirementInflationFactor = BigDecimal.ONE;

    // AHV NE deduction carryover from employment phase to retirement phase.
    private BigDecimal carriedOverAhvNeDeduction = BigDecimal.ZERO;

    public SimulatedPersonaState(SimulatedPersona persona, LocalDate initialDate) {
        this.persona = persona;
        this.currentAge = persona.getAgeAt(initialDate);
        // Previous age equals current age at the start, so a target age already passed before the
        // first date never makes isAgeReached true.
        this.previousAge = currentAge;
    }

    /**
     * Updates the age and stores the previous state before re-evaluating.
     */
    public void updateAge(LocalDate date) {
        // Snapshot before recomputing, because previousAge and previousRetired must hold the prior
        // tick's values for isAgeReached and wasRetired. Call this once per tick: a second call
        // with the same date makes both ages equal and hides the crossing.
        this.previousAge = this.currentAge;
        this.previousRetired = this.retired;
        this.currentAge = persona.getAgeAt(date);
    }

    /**
     * Checks lifecycle triggers based on the current age vs the crossing of a target age.
     * This ensures the trigger only fires once exactly at the birthday.
     */
    public List<LifecycleEvent> checkTriggers(SimulationStateContext context) {
        List<LifecycleEvent> events = new ArrayList<>();

        // Fires only while not retired. The event is returned, not applied, so retired stays false
        // until markAsRetired is called.
        if (!retired) {
            Integer targetAge = persona.targetRetirementAge();
            if (targetAge != null && isAgeReached(targetAge)) {
                events.add(new LifecycleEvent(
                        context.getCurrentDate(),
                        LifecycleEventType.RETIREMENT,
                        persona.id(),
                        "journal.lifecycle.retirement"
                ));
            }
        }
        return events;
    }

    public void markAsRetired(LocalDate date, BigDecimal currentNetWorth, BigDecimal currentInflationFactor) {
        // Only the first call records anything. Later calls keep the original date, net worth and
        // inflation factor.
        if (!this.retired) {
            this.retired = true;
            this.retirementDate = date;
            this.initialRetirementNetWorth = currentNetWorth;
            this.initialRetirementInflationFactor = currentInflationFactor;
        }
    }

    public SimulatedPersona getPersona() { return persona; }
    public Long getPersonaId() { return persona.id(); }
    public int getCurrentAge() { return currentAge; }
    public int getPreviousAge() { return previousAge; }
    public boolean isRetired() { return retired; }
    public boolean wasRetired() { return previousRetired; }

    public BigDecimal getRetirementDegree() { return retirementDegree; }
    public void setRetirementDegree(BigDecimal retirementDegree) { this.retirementDegree = retirementDegree; }

    public LocalDate getRetirementDate() { return retirementDate; }
    public BigDecimal getInitialRetirementNetWorth() { return initialRetirementNetWorth; }
    public BigDecimal getInitialRetirementInflationFactor() { return initialRetirementInflationFactor; }

    public BigDecimal getCarriedOverAhvNeDeduction() { return carriedOverAhvNeDeduction; }
    public void setCarriedOverAhvNeDeduction(BigDecimal value) { this.carriedOverAhvNeDeduction = value; }

    /**
     * Helper to ensure a milestone is only triggered once when the age increments.
     */
    public boolean isAgeReached(int targetAge) {
        // True only on the tick where the age crosses the target. Example: previous 64, current
        // 65, target 65 gives true. On the next tick, 65/65 gives false.
        return currentAge >= targetAge && previousAge < targetAge;
    }
}
