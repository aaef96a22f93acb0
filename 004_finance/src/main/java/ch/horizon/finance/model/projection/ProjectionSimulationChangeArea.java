package ch.horizon.finance.model.projection;

/**
 * Area of a {@link Projection} whose change marks its simulation as stale
 * (see {@code Projection.simulationStaleArea}).
 */
public enum ProjectionSimulationChangeArea {
    /**
     * A change in any one of these areas marks the projection's simulation stale.
     */
    BASIS,
    PERSONAS,
    SCENARIO,
    ASSETS,
    CASHFLOWS,
    REAL_ESTATE,
    STRATEGY;

}
