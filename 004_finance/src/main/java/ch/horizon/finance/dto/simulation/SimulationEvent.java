package ch.horizon.finance.dto.simulation;

import ch.horizon.finance.model.cashflow.CashflowSource;

import java.time.LocalDate;

/**
 * Event representing an edge on the timeline - either where a flow begins or
 * where a flow ends.
 */
public record SimulationEvent(
        LocalDate date,
        SimulationEventType type,
        CashflowSource source) implements Comparable<SimulationEvent> {

    /**
     * Orders by date, then START before STOP on the same date. Two events with equal date and type
     * compare as equal whatever their source.
     */
    @Override
    public int compareTo(SimulationEvent o) {
        int dateComp = date.compareTo(o.date);
        if (dateComp != 0)
            return dateComp;

        // Logical ordering: Start before Stop
        if (type != o.type) {
            return (type == SimulationEventType.START) ? -1 : 1;
        }

        return 0;
    }
}
