/*
 * For each request, puts the configured project id and any trace context parsed from the trace
 * header into the MDC while the filter chain runs, and removes exactly those keys before and
 * afterwards. Its high precedence means later filters and handlers already log with these fields.
 * Other MDC keys, including Micrometer's, are left untouched.
 */
package ch.horizon.core.logging;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Converts {@code X-Cloud-Trace-Context} into Google Cloud's structured
 * logging MDC fields. Missing or malformed headers simply do not create a
 * Google Cloud trace.
 */
@Component
@Order(Ordered.HIGHEST_PRECEDENCE + 10)
public final class GoogleCloudTraceContextFilter extends OncePerRequestFilter {

    static final String CLOUD_TRACE_HEADER = "X-Cloud-Trace-Context";

    private final String projectId;

    public GoogleCloudTraceContextFilter(
            @Value("${horizon.logging.google-cloud.project-id:}") String projectId) {
        // A missing property becomes an empty string; a blank project id disables header parsing,
        // because fromCloudTraceHeader rejects an invalid project id.
        this.projectId = projectId == null ? "" : projectId.trim();
    }

    @Override
    protected void doFilterInternal(
            HttpServletRequest request,
            HttpServletResponse response,
            FilterChain filterChain) throws ServletException, IOException {
        // Clearing first removes values left on a reused thread by earlier work, so a request
        // without a header never logs another request's trace.
        clearOwnedContext();
        try {
            if (!projectId.isBlank()) {
                // Stored even without a header so fromMdc can still build a trace resource from
                // Micrometer's traceId and spanId.
                MDC.put(GoogleCloudTraceContext.PROJECT_ID_MDC_FIELD, projectId);
            }

            GoogleCloudTraceContext.fromCloudTraceHeader(
                    request.getHeader(CLOUD_TRACE_HEADER), projectId)
                    .ifPresent(GoogleCloudTraceContextFilter::putContext);

            filterChain.doFilter(request, response);
        } finally {
            // Runs even when the chain throws, so these keys never outlive the request on this
            // thread.
            clearOwnedContext();
        }
    }

    private static void putContext(GoogleCloudTraceContext context) {
        // The formatter reads these MDC keys and copies them into the JSON payload.
        MDC.put(GoogleCloudTraceContext.TRACE_FIELD, context.trace());
        MDC.put(GoogleCloudTraceContext.SPAN_ID_FIELD, context.spanId());
        // sampled is never null here because fromCloudTraceHeader always derives it from the o=
        // flag.
        MDC.put(GoogleCloudTraceContext.TRACE_SAMPLED_FIELD, context.sampled().toString());
    }

    private static void clearOwnedContext() {
        MDC.remove(GoogleCloudTraceContext.TRACE_FIELD);
        MDC.remove(GoogleCloudTraceContext.SPAN_ID_FIELD);
        MDC.remove(GoogleCloudTraceContext.TRACE_SAMPLED_FIELD);
        MDC.remove(GoogleCloudTraceContext.PROJECT_ID_MDC_FIELD);
    }
}
