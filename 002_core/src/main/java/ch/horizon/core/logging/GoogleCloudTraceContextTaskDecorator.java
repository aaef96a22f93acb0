/*
 * Carries tracing context from the thread that submits an async task to the thread that runs it.
 * decorate captures the current Micrometer observation and the listed trace-related MDC keys at
 * submission time. The returned Runnable installs them around the task and then restores whatever
 * the worker thread held before. Only the listed MDC keys are copied, cleared or restored; other
 * MDC content on either thread stays as it was.
 */
package ch.horizon.core.logging;

import io.micrometer.context.ContextRegistry;
import io.micrometer.context.ContextSnapshot;
import io.micrometer.context.ContextSnapshotFactory;
import io.micrometer.observation.ObservationRegistry;
import io.micrometer.observation.contextpropagation.ObservationThreadLocalAccessor;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.MDC;
import org.springframework.core.task.TaskDecorator;

public final class GoogleCloudTraceContextTaskDecorator implements TaskDecorator {

    /**
     * Both the official Cloud keys set by the filter and Micrometer's keys are copied, so fromMdc
     * can use either source on the worker.
     */
    private static final Set<String> PROPAGATED_MDC_FIELDS = Set.of(
            GoogleCloudTraceContext.TRACE_FIELD,
            GoogleCloudTraceContext.SPAN_ID_FIELD,
            GoogleCloudTraceContext.TRACE_SAMPLED_FIELD,
            GoogleCloudTraceContext.PROJECT_ID_MDC_FIELD,
            GoogleCloudTraceContext.MICROMETER_TRACE_ID_MDC_FIELD,
            GoogleCloudTraceContext.MICROMETER_SPAN_ID_MDC_FIELD,
            GoogleCloudTraceContext.MICROMETER_SAMPLED_MDC_FIELD);

    private final ContextSnapshotFactory contextSnapshotFactory;

    public GoogleCloudTraceContextTaskDecorator(ObservationRegistry observationRegistry) {
        // A private registry holding only the observation accessor, so snapshots carry the current
        // observation and no other thread-local values.
        ContextRegistry contextRegistry = new ContextRegistry()
                .registerThreadLocalAccessor(new ObservationThreadLocalAccessor(observationRegistry));

        contextSnapshotFactory = ContextSnapshotFactory.builder()
                .contextRegistry(contextRegistry)
                .clearMissing(true)
                .build();
    }

    @Override
    public Runnable decorate(Runnable task) {
        // Captured on the submitting thread when decorate is called, not when the task later runs.
        ContextSnapshot observationSnapshot = contextSnapshotFactory.captureAll();
        Map<String, String> capturedMdc = captureAllowedMdc();

        return () -> {
            // The worker's own values are saved first and put back in finally, so a pooled thread
            // returns to its prior state even if the task throws.
            Map<String, String> previousMdc = captureAllowedMdc();
            // Clearing before installing stops a worker value from surviving when the submitter
            // lacked that key.
            clearAllowedMdc();
            capturedMdc.forEach(MDC::put);
            try (ContextSnapshot.Scope ignored = observationSnapshot.setThreadLocals()) {
                task.run();
            } finally {
                clearAllowedMdc();
                previousMdc.forEach(MDC::put);
            }
        };
    }

    private static Map<String, String> captureAllowedMdc() {
        Map<String, String> captured = new LinkedHashMap<>();
        for (String field : PROPAGATED_MDC_FIELDS) {
            String value = MDC.get(field);
            if (value != null) {
                captured.put(field, value);
            }
        }
        // Immutable copy, so the captured values cannot change between capture and the worker
        // reading them.
        return Map.copyOf(captured);
    }

    private static void clearAllowedMdc() {
        PROPAGATED_MDC_FIELDS.forEach(MDC::remove);
    }
}
