package ch.horizon.finance.service.consulting;

import ch.horizon.finance.dto.consulting.ComparisonSummary;
import ch.horizon.finance.dto.consulting.ConsultingCaseSnapshot;
import ch.horizon.finance.dto.consulting.RecommendationSet;
import ch.horizon.finance.dto.consulting.SimulationOutcome;
import ch.horizon.finance.dto.consulting.SimulationReportMetrics;
import ch.horizon.finance.dto.consulting.SimulationRequest;
import ch.horizon.finance.dto.consulting.ValidationResult;
import ch.horizon.finance.dto.simulation.AnnualCashflowSummary;
import ch.horizon.finance.dto.simulation.ComparisonResult;
import ch.horizon.finance.dto.simulation.SimulationResult;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.service.simulation.SimulationRunner;

import java.util.List;

/**
 * Schnittstelle fuer Validierung, Simulation, Empfehlungen und Vergleiche von Projektionen.
 */
public interface ConsultingEngineFacade {

    /**
     * Validiert eine bereits geladene Projektion.
     */
    ValidationResult validateProjection(Projection projection);

    /**
     * Liefert die Jahresaggregation der Cashflows fuer einen Planungsfall.
     */
    List<AnnualCashflowSummary> summarizeAnnualCashflows(Long planningId);

    /**
     * Fuehrt eine bestehende Projektion aus.
     */
    SimulationResult simulateProjection(Long projectionId);

    /**
     * Fuehrt eine Projektion aus einem vertraglichen Request aus.
     */
    SimulationResult simulateProjection(SimulationRequest request, SimulationRunner.SimulationProgressListener progressListener);

    /**
     * Fuehrt eine bestehende Projektion aus und berichtet Fortschritt.
     */
    SimulationResult simulateProjection(Long projectionId, SimulationRunner.SimulationProgressListener progressListener);

    /**
     * Fuehrt eine bereits geladene Projektion aus.
     */
    SimulationResult simulateProjection(Projection projection, SimulationRunner.SimulationProgressListener progressListener);

    /**
     * Verdichtet einen bereits berechneten Simulationslauf zu rohen Kennzahlen.
     */
    SimulationReportMetrics buildReportMetrics(Projection projection, SimulationResult simulationResult);

    /**
     * Ermittelt Empfehlungen auf Basis der aktuellen Kennzahlen.
     */
    RecommendationSet generateRecommendations(SimulationReportMetrics metrics);

    /**
     * Baut die strukturierte Simulationsauswertung aus Kennzahlen und Empfehlungen.
     */
    SimulationOutcome buildSimulationOutcome(Projection projection, SimulationResult simulationResult);

    /**
     * Baut den fachlichen Kernfall eines aktiven Konsultationsszenarios.
     */
    ConsultingCaseSnapshot buildConsultingCaseSnapshot(Projection activeProjection, SimulationOutcome activeOutcome);

    /**
     * Vergleicht Baseline und Vorschlag auf Ebene der Simulationsergebnisse.
     */
    ComparisonResult compareProjections(Projection baselineProjection, Projection proposalProjection);

    /**
     * Vergleicht Baseline und Vorschlag und liefert die fachlich verdichtete Zusammenfassung.
     */
    ComparisonSummary buildComparisonSummary(Projection baselineProjection, Projection proposalProjection);
}
