/*
 * Provides a named executor for simulation tasks that runs each task on a virtual thread, caps
 * concurrency from SimulationExecutionProperties and applies a trace-context task decorator.
 */
package ch.horizon.finance.config;

import ch.horizon.core.logging.GoogleCloudTraceContextTaskDecorator;
import ch.horizon.finance.service.simulation.SimulationExecutionProperties;

import io.micrometer.observation.ObservationRegistry;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.task.AsyncTaskExecutor;
import org.springframework.core.task.SimpleAsyncTaskExecutor;

@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties(SimulationExecutionProperties.class)
public class SimulationExecutionConfiguration {

    public static final String SIMULATION_TASK_EXECUTOR = "simulationTaskExecutor";

    /**
     * With defaultCandidate false, injection by type alone does not pick this bean, so callers
     * must qualify it by SIMULATION_TASK_EXECUTOR. The executor is closed when the context shuts
     * down.
     */
    @Bean(name = SIMULATION_TASK_EXECUTOR, defaultCandidate = false, destroyMethod = "close")
    AsyncTaskExecutor simulationTaskExecutor(
            final SimulationExecutionProperties properties,
            final ObservationRegistry observationRegistry) {
        final SimpleAsyncTaskExecutor executor = new SimpleAsyncTaskExecutor("simulation-");
        executor.setVirtualThreads(true);
        executor.setConcurrencyLimit(properties.getMaxConcurrency());
        // Once the limit is reached, submitting threads wait for a free slot instead of getting a
        // rejection.
        executor.setRejectTasksWhenLimitReached(false);
        executor.setTaskDecorator(new GoogleCloudTraceContextTaskDecorator(observationRegistry));
        return executor;
    }
}
