/*
 * Holds the limits for running simulations. Spring Boot binds horizon.simulation.max-concurrency
 * and horizon.simulation.max-iterations through the setters, and relaxed binding also accepts the
 * camel-case forms. Any key left out keeps its field default of 4 or 10000.
 */
package ch.horizon.finance.service.simulation;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Bound from the horizon.simulation prefix and registered by SimulationExecutionConfiguration.
 */
@ConfigurationProperties(prefix = "horizon.simulation")
public class SimulationExecutionProperties {

    // Concurrency limit of the simulation executor and batch size of parallel runs; at least 1.
    private int maxConcurrency = 4;
    // Upper bound of Monte Carlo iterations one run may request.
    private int maxIterations = 10000;

    public int getMaxConcurrency() {
        return maxConcurrency;
    }

    public void setMaxConcurrency(int maxConcurrency) {
        this.maxConcurrency = maxConcurrency;
    }

    public int getMaxIterations() {
        return maxIterations;
    }

    public void setMaxIterations(int maxIterations) {
        this.maxIterations = maxIterations;
    }
}
