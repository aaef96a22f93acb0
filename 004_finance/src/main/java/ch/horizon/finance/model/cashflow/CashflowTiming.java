/*
 * Describes when a cashflow starts and ends, by date, by age or by other trigger types, plus how
 * it behaves around retirement. It is an embeddable, stored in the owning entity's table.
 * validate() reports, without throwing, which trigger choices lack the value they need.
 */
package ch.horizon.finance.model.cashflow;

import ch.horizon.finance.model.pension.RetirementScalingMode;
import ch.horizon.finance.model.strategy.TimingTriggerType;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

@Embeddable
public class CashflowTiming {

    /**
     * Defaults to DATE, so a freshly created timing needs a start date to pass validate without a
     * warning.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "start_trigger_type")
    private TimingTriggerType startTriggerType = TimingTriggerType.DATE;

    @Column(name = "start_date")
    private LocalDate startDate;

    @Column(name = "start_age")
    private Integer startAge;

    @Enumerated(EnumType.STRING)
    @Column(name = "end_trigger_type")
    private TimingTriggerType endTriggerType = TimingTriggerType.DATE;

    @Column(name = "end_date")
    private LocalDate endDate;

    @Column(name = "end_age")
    private Integer endAge;

    @Column(name = "is_one_time_event")
    private boolean oneTimeEvent = false;

    @Column(name = "active_after_retirement")
    private boolean activeAfterRetirement = true;

    /**
     * CashflowSource.getRetirementScalingMode returns this value whenever a timing is present.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "scaling_mode")
    private RetirementScalingMode scalingMode = RetirementScalingMode.NONE;

    public TimingTriggerType getStartTriggerType() { return startTriggerType; }
    public void setStartTriggerType(TimingTriggerType startTriggerType) { this.startTriggerType = startTriggerType; }

    public LocalDate getStartDate() { return startDate; }
    public void setStartDate(LocalDate startDate) { this.startDate = startDate; }

    public Integer getStartAge() { return startAge; }
    public void setStartAge(Integer startAge) { this.startAge = startAge; }

    public TimingTriggerType getEndTriggerType() { return endTriggerType; }
    public void setEndTriggerType(TimingTriggerType endTriggerType) { this.endTriggerType = endTriggerType; }

    public LocalDate getEndDate() { return endDate; }
    public void setEndDate(LocalDate endDate) { this.endDate = endDate; }

    public Integer getEndAge() { return endAge; }
    public void setEndAge(Integer endAge) { this.endAge = endAge; }

    public boolean isOneTimeEvent() { return oneTimeEvent; }
    public void setOneTimeEvent(boolean oneTimeEvent) { this.oneTimeEvent = oneTimeEvent; }

    public boolean isActiveAfterRetirement() { return activeAfterRetirement; }
    public void setActiveAfterRetirement(boolean activeAfterRetirement) { this.activeAfterRetirement = activeAfterRetirement; }

    public RetirementScalingMode getScalingMode() { return scalingMode; }
    public void setScalingMode(RetirementScalingMode scalingMode) { this.scalingMode = scalingMode; }

    /**
     * Returns German warning messages, and an empty list when the timing is consistent. Each check
     * is independent, so one call can return several messages; a new instance with no dates yields
     * two, for the missing start date and the missing end date.
     */
    public List<String> validate() {
        List<String> warnings = new ArrayList<>();
        // Only the value belonging to the chosen trigger is checked. A DATE trigger with an age
        // set but no date still warns, and fields that belong to unused triggers are ignored.
        if (startTriggerType == TimingTriggerType.DATE && startDate == null) {
            warnings.add("Starttrigger DATE benötigt ein Startdatum.");
        }
        if (startTriggerType == TimingTriggerType.AGE && startAge == null) {
            warnings.add("Starttrigger AGE benötigt ein Startalter.");
        }
        if (endTriggerType == TimingTriggerType.DATE && endDate == null) {
            warnings.add("Endtrigger DATE benötigt ein Enddatum.");
        }
        if (endTriggerType == TimingTriggerType.AGE && endAge == null) {
            warnings.add("Endtrigger AGE benötigt ein Endalter.");
        }
        // FIRE is always reported, because its timing comes from the runtime basis rather than
        // from a stored date or age. For example, start FIRE with end DATE and an end date set
        // yields exactly one message.
        if (startTriggerType == TimingTriggerType.FIRE || endTriggerType == TimingTriggerType.FIRE) {
            warnings.add("FIRE-Trigger wird aus der Laufzeitbasis berechnet.");
        }
        return warnings;
    }
}
