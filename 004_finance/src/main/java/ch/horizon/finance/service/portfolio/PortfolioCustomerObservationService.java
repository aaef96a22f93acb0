/*
 * Wraps actions in Micrometer observations named after an Event. Each observe call creates an
 * observation under the event's name and runs the action through Observation.observe, which starts
 * and stops it around the action. record marks that an event occurred by observing an empty
 * action.
 */
package ch.horizon.finance.service.portfolio;

import io.micrometer.observation.Observation;
import io.micrometer.observation.ObservationRegistry;

import java.util.function.Supplier;

import org.springframework.stereotype.Service;

@Service
public class PortfolioCustomerObservationService {

    private final ObservationRegistry observationRegistry;

    public PortfolioCustomerObservationService(ObservationRegistry observationRegistry) {
        this.observationRegistry = observationRegistry;
    }

    /**
     * Returns the action's result, so callers can observe code that produces a value.
     */
    public <T> T observe(Event event, Supplier<T> action) {
        return Observation.createNotStarted(event.observationName, observationRegistry).observe(action);
    }

    public void observe(Event event, Runnable action) {
        Observation.createNotStarted(event.observationName, observationRegistry).observe(action);
    }

    public void record(Event event) {
        observe(event, () -> { });
    }

    /**
     * Maps each portfolio event to the dotted name under which its observation is registered.
     */
    public enum Event {
        PORTFOLIO_CREATED("finance.portfolio.created"),
        PORTFOLIO_SAVED("finance.portfolio.saved"),
        FIRST_VALUE_RECORDED("finance.portfolio.first-value.recorded"),
        VALUE_SAVED("finance.portfolio.value.saved"),
        TRANSACTION_SAVED("finance.portfolio.transaction.saved"),
        ALLOCATION_COMPLETED("finance.portfolio.allocation.completed"),
        SUMMARY_LOADED("finance.portfolio.summary.loaded"),
        DATA_TASK_STARTED("finance.portfolio.data-task.started");

        private final String observationName;

        Event(String observationName) {
            this.observationName = observationName;
        }
    }
}
