/*
 * Describes one proposal projection in the cockpit, with its success probability, simulation
 * timing, and keys for its purpose and primary difference. The case's comparison check matches
 * these entries by projectionId.
 */
package ch.horizon.ui.finance.service.consulting;

import ch.horizon.finance.model.projection.ProjectionSimulationChangeArea;

import java.math.BigDecimal;
import java.time.LocalDateTime;

/** Vorschlagsvariante im Cockpit-Modell. */
public record ConsultingProposalVariant(Long projectionId, String name, String purposeKey,
                                        BigDecimal probabilityOfSuccess,
                                        LocalDateTime lastSimulationAt,
                                        LocalDateTime simulationStaleSince,
                                        ProjectionSimulationChangeArea simulationStaleArea,
                                        String primaryDifferenceKey,
                                        String primaryDifferenceDetail) {

    /**
     * Unlike the case-level check, no demo result can hide staleness here.
     */
    public boolean simulationStale() {
        return simulationStaleSince != null;
    }
}
