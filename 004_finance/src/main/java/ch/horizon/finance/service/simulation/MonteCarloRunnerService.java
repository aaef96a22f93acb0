/*
 * Runs Monte Carlo simulations for a stored projection id or an unsaved what-if projection. Each
 * run is delegated to SimulationRunner inside a read-only transaction and a Micrometer
 * observation. Each observation carries the simulation mode and a coarse size class of the
 * iteration count as low-cardinality tags.
 */
package ch.horizon.finance.service.simulation;

import ch.horizon.finance.dto.statistics.MonteCarloResult;
import ch.horizon.finance.model.projection.Projection;

import io.micrometer.observation.Observation;
import io.micrometer.observation.ObservationRegistry;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MonteCarloRunnerService {

    private final SimulationRunner simulationRunner;
    private final ObservationRegistry observationRegistry;

    public MonteCarloRunnerService(SimulationRunner simulationRunner, ObservationRegistry observationRegistry) {
        this.simulationRunner = simulationRunner;
        this.observationRegistry = observationRegistry;
    }

    @Transactional(readOnly = true)
    public MonteCarloResult runMonteCarlo(Long projectionId, int iterations) {
        return Observation.createNotStarted("finance.simulation.montecarlo", observationRegistry)
                .contextualName("Monte Carlo Simulation")
                .lowCardinalityKeyValue("simulation.mode", "persisted")
                .lowCardinalityKeyValue("iteration.class", iterationClass(iterations))
                .observe(() -> simulationRunner.runMonteCarlo(projectionId, iterations));
    }

    @Transactional(readOnly = true)
    public MonteCarloResult runMonteCarlo(Projection projection, int iterations) {
        return Observation.createNotStarted("finance.simulation.montecarlo.whatif", observationRegistry)
                .contextualName("Monte Carlo What-If Simulation")
                .lowCardinalityKeyValue("simulation.mode", "what_if")
                .lowCardinalityKeyValue("iteration.class", iterationClass(iterations))
                .observe(() -> simulationRunner.runMonteCarlo(projection, iterations));
    }

    /**
     * Buckets the iteration count into three tag values so the metric stays low in cardinality: up
     * to 100 is small, 101 to 1000 medium, and anything above large.
     */
    private static String iterationClass(int iterations) {
        if (iterations <= 100) {
            return "small";
        }
        if (iterations <= 1000) {
            return "medium";
        }
        return "large";
    }
}
