/*
 * Three run outcomes: one completed value and two failure kinds.
 */
package ch.horizon.finance.dto.consulting;

public enum SimulationRunStatus {
    COMPLETED,
    FAILED_VALIDATION,
    FAILED_RUNTIME
}
