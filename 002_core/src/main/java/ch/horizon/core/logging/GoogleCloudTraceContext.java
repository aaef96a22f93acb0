/*
 * Holds one Google Cloud trace context, made of a trace resource name, a 16-hex-digit span id and
 * an optional sampled flag, and builds it from two sources. fromCloudTraceHeader parses the
 * incoming trace header for GoogleCloudTraceContextFilter, which stores the result under the
 * official MDC keys. fromMdc reads those keys back for the log formatter and otherwise falls back
 * to Micrometer's traceId, spanId and sampled, plus the project id the filter stores. Every path
 * checks fixed patterns and rejects all-zero ids, returning empty rather than a partial context.
 */
package ch.horizon.core.logging;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

record GoogleCloudTraceContext(String trace, String spanId, Boolean sampled) {

    static final String TRACE_FIELD = "logging.googleapis.com/trace";

    static final String SPAN_ID_FIELD = "logging.googleapis.com/spanId";

    static final String TRACE_SAMPLED_FIELD = "logging.googleapis.com/trace_sampled";

    static final String PROJECT_ID_MDC_FIELD = "horizon.google_cloud.project_id";

    static final String MICROMETER_TRACE_ID_MDC_FIELD = "traceId";

    static final String MICROMETER_SPAN_ID_MDC_FIELD = "spanId";

    static final String MICROMETER_SAMPLED_MDC_FIELD = "sampled";

    /**
     * Project ids are 6 to 30 characters long: a lowercase letter, then lowercase letters, digits
     * or hyphens, ending in a letter or digit.
     */
    private static final Pattern PROJECT_ID = Pattern.compile("[a-z][a-z0-9-]{4,28}[a-z0-9]");

    private static final Pattern TRACE_ID = Pattern.compile("[0-9a-f]{32}");

    private static final Pattern SPAN_ID = Pattern.compile("[0-9a-f]{16}");

    private static final Pattern TRACE_RESOURCE =
            Pattern.compile("projects/(" + PROJECT_ID.pattern() + ")/traces/(" + TRACE_ID.pattern() + ")");

    /**
     * Accepts only TRACE/SPAN;o=FLAG with a 32-hex trace id, a decimal span id of 1 to 20 digits
     * and a flag of 0 or 1; anything else, including a missing o= part, yields no context.
     */
    private static final Pattern CLOUD_TRACE_HEADER = Pattern.compile(
            "^([0-9a-fA-F]{32})/([0-9]{1,20});o=([01])$");

    static Optional<GoogleCloudTraceContext> fromCloudTraceHeader(String header, String projectId) {
        if (!validProjectId(projectId) || header == null) {
            return Optional.empty();
        }
        // Surrounding whitespace is trimmed first because the pattern is anchored at both ends.
        var matcher = CLOUD_TRACE_HEADER.matcher(header.trim());
        if (!matcher.matches()) {
            return Optional.empty();
        }

        // Lowercased so the id later passes TRACE_RESOURCE when fromOfficialMdc reads it back from
        // the MDC.
        String traceId = matcher.group(1).toLowerCase(Locale.ROOT);
        if (isZero(traceId)) {
            return Optional.empty();
        }

        long decimalSpanId;
        try {
            // Twenty digits can exceed the unsigned 64-bit range, e.g. 99999999999999999999, which
            // throws and is treated as a malformed header.
            decimalSpanId = Long.parseUnsignedLong(matcher.group(2));
        } catch (NumberFormatException exception) {
            return Optional.empty();
        }
        if (decimalSpanId == 0L) {
            return Optional.empty();
        }

        // The decimal span id becomes 16 zero-padded hex digits to satisfy SPAN_ID, e.g. 255 gives
        // 00000000000000ff; sampled is true only for o=1.
        return Optional.of(new GoogleCloudTraceContext(
                traceResource(projectId, traceId),
                "%016x".formatted(decimalSpanId),
                "1".equals(matcher.group(3))));
    }

    static Optional<GoogleCloudTraceContext> fromMdc(Map<String, String> mdc) {
        if (mdc == null || mdc.isEmpty()) {
            return Optional.empty();
        }

        // Official keys take precedence, so a context set by the filter wins over Micrometer's
        // ids.
        Optional<GoogleCloudTraceContext> officialContext = fromOfficialMdc(mdc);
        if (officialContext.isPresent()) {
            return officialContext;
        }

        // Micrometer ids need the project id from the MDC to form the trace resource; without a
        // valid project id no context is built.
        String projectId = mdc.get(PROJECT_ID_MDC_FIELD);
        String traceId = normalizedHex(mdc.get(MICROMETER_TRACE_ID_MDC_FIELD));
        String spanId = normalizedHex(mdc.get(MICROMETER_SPAN_ID_MDC_FIELD));
        if (!validProjectId(projectId) || !validTraceId(traceId) || !validSpanId(spanId)) {
            return Optional.empty();
        }

        return Optional.of(new GoogleCloudTraceContext(
                traceResource(projectId, traceId),
                spanId,
                sampledValue(mdc.get(MICROMETER_SAMPLED_MDC_FIELD)).orElse(null)));
    }

    private static Optional<GoogleCloudTraceContext> fromOfficialMdc(Map<String, String> mdc) {
        String trace = mdc.get(TRACE_FIELD);
        // The trace resource is not lowercased, so an upper-case hex trace id in it fails
        // TRACE_RESOURCE and the official keys are ignored.
        String spanId = normalizedHex(mdc.get(SPAN_ID_FIELD));
        if (!validTraceResource(trace) || !validSpanId(spanId)) {
            return Optional.empty();
        }

        return Optional.of(new GoogleCloudTraceContext(
                trace,
                spanId,
                sampledValue(mdc.get(TRACE_SAMPLED_FIELD)).orElse(null)));
    }

    private static Optional<Boolean> sampledValue(String value) {
        // Case-insensitive true or false; any other text, including null, leaves sampled unknown.
        if ("true".equalsIgnoreCase(value)) {
            return Optional.of(true);
        }
        if ("false".equalsIgnoreCase(value)) {
            return Optional.of(false);
        }
        return Optional.empty();
    }

    private static boolean validProjectId(String projectId) {
        return projectId != null && PROJECT_ID.matcher(projectId).matches();
    }

    private static boolean validTraceResource(String trace) {
        if (trace == null) {
            return false;
        }
        var matcher = TRACE_RESOURCE.matcher(trace);
        // Group 2 is the trace id inside projects/<project>/traces/<id>, and an all-zero id is
        // rejected here as on the other paths.
        return matcher.matches() && !isZero(matcher.group(2));
    }

    private static boolean validTraceId(String traceId) {
        return traceId != null && TRACE_ID.matcher(traceId).matches() && !isZero(traceId);
    }

    private static boolean validSpanId(String spanId) {
        return spanId != null && SPAN_ID.matcher(spanId).matches() && !isZero(spanId);
    }

    private static String normalizedHex(String value) {
        return value == null ? null : value.toLowerCase(Locale.ROOT);
    }

    private static String traceResource(String projectId, String traceId) {
        return "projects/" + projectId + "/traces/" + traceId;
    }

    private static boolean isZero(String value) {
        return value.chars().allMatch(character -> character == '0');
    }
}
