package ch.horizon.finance.dto.simulation;

/**
 * Type of simulation event.
 */
public enum SimulationEventType {
    /**
     * On equal dates SimulationEvent sorts START before STOP explicitly, not by declaration order.
     */
    START,
    STOP
}
