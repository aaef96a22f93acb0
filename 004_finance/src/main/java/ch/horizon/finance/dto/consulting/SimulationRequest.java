/*
 * Input for a simulation run: projection id and object, a comparison mode and whether to validate
 * first.
 */
package ch.horizon.finance.dto.consulting;

import ch.horizon.finance.model.projection.Projection;

public record SimulationRequest(
        Long projectionId,
        Projection projection,
        String comparisonMode,
        boolean validateBeforeRun
) {
    /**
     * Defaults to mode STANDARD with validation enabled.
     */
    public SimulationRequest(Long projectionId, Projection projection) {
        this(projectionId, projection, "STANDARD", true);
    }
}
