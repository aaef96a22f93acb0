package ch.horizon.finance.dto.projection;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Ergebnis einer Simulation.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ProjectionResultDTO {

    /**
     * Liste der Projektions-Datenpunkte.
     */
    private List<ProjectionPointDTO> points;

    /**
     * Gibt an, ob die Werte inflationsbereinigt sind.
     */
    private boolean inflationAdjusted;
}
