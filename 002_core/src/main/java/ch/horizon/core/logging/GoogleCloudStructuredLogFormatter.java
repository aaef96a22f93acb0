/*
 * Renders each Logback event as a single line of JSON for Google Cloud structured logging. format
 * fills an insertion-ordered map: severity, redacted message, time and logger first, then Cloud
 * trace fields read from the MDC, then structured event fields derived from the event's SLF4J
 * key-value pairs, then exception details for ERROR events. Structured fields appear only for
 * schema version 1 with an event code. Category, actionability and fingerprint are checked against
 * IssueCandidateEventCode and fixed patterns rather than taken as supplied. A serialization
 * failure still yields one fallback JSON line.
 */
package ch.horizon.core.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.classic.spi.ThrowableProxy;
import ch.qos.logback.classic.spi.ThrowableProxyUtil;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import org.slf4j.event.KeyValuePair;
import org.springframework.boot.logging.structured.StructuredLogFormatter;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

public final class GoogleCloudStructuredLogFormatter implements StructuredLogFormatter<ILoggingEvent> {

    private static final String EXCEPTION_TYPE_FIELD = "exception_type";

    private static final String STACK_TRACE_FIELD = "stack_trace";

    /**
     * Accepted shape for a caller-supplied fingerprint: exactly 64 lowercase hex characters.
     */
    private static final Pattern FINGERPRINT = Pattern.compile("[a-f0-9]{64}");

    /**
     * Built once and shared, since format runs for every event, possibly on many threads.
     */
    private static final ObjectMapper OBJECT_MAPPER = JsonMapper.builder().build();

    /**
     * Fixed fallback that needs no serialization, so a failing event still produces one parseable
     * line, though its own content is lost.
     */
    private static final String SERIALIZATION_FAILURE =
            "{\"severity\":\"ERROR\",\"message\":\"Structured log serialization failed\"}\n";

    @Override
    public String format(ILoggingEvent event) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("severity", googleSeverity(event.getLevel()));
        // The message passes through LogValueRedactor so emails, credential values and query
        // parameter values are masked before output.
        payload.put("message", LogValueRedactor.redact(event.getFormattedMessage()));
        payload.put("time", event.getInstant().toString());

        // Missing or blank logger names are left out rather than written empty.
        if (event.getLoggerName() != null && !event.getLoggerName().isBlank()) {
            payload.put("logger", event.getLoggerName());
        }

        addTraceFields(payload, event);
        Map<String, String> structuredValues = structuredValues(event.getKeyValuePairs());
        addStructuredEventFields(payload, structuredValues, event.getThrowableProxy());

        addThrowableFields(payload, event);

        try {
            // The trailing newline ends each record, so every event occupies exactly one line.
            return OBJECT_MAPPER.writeValueAsString(payload) + '\n';
        } catch (JacksonException exception) {
            return SERIALIZATION_FAILURE;
        }
    }

    private static void addStructuredEventFields(
            Map<String, Object> payload,
            Map<String, String> values,
            IThrowableProxy throwableProxy) {

        // Events lacking schema_version "1" or a non-blank event_code get none of the structured
        // fields, not even the allowed ones added below.
        String schemaVersion = values.get("schema_version");
        String eventCode = values.get("event_code");
        if (!"1".equals(schemaVersion) || eventCode == null || eventCode.isBlank()) {
            return;
        }

        Optional<IssueCandidateEventCode> issueCandidate = IssueCandidateEventCode.fromEventCode(eventCode);
        payload.put("schema_version", "1");
        payload.put("event_code", eventCode);
        // A known event code fixes the category from the enum and ignores any supplied category;
        // unknown codes fall back to a sanitized supplied value.
        payload.put("category", issueCandidate
                .map(IssueCandidateEventCode::category)
                .orElseGet(() -> safeCategory(values.get("category"))));
        // issue_candidate needs both a known code and the caller asking for it; an unknown code
        // sent with actionability issue_candidate is downgraded to none.
        payload.put("actionability",
                isValidIssueCandidate(values, issueCandidate) ? "issue_candidate" : "none");

        addAllowedStructuredFields(payload, values);

        String fingerprint = fingerprint(issueCandidate, values, throwableProxy);
        if (fingerprint != null) {
            payload.put("error_fingerprint", fingerprint);
        }
    }

    private static void addAllowedStructuredFields(
            Map<String, Object> payload,
            Map<String, String> values) {
        for (StructuredLogField field : StructuredLogField.values()) {
            String value = values.get(field.jsonName());
            if (value != null && !value.isBlank()) {
                payload.put(field.jsonName(), field.jsonValue(value));
            }
        }
    }

    private static boolean isValidIssueCandidate(
            Map<String, String> values,
            Optional<IssueCandidateEventCode> issueCandidate) {
        return issueCandidate.isPresent() && "issue_candidate".equals(values.get("actionability"));
    }

    private static String fingerprint(
            Optional<IssueCandidateEventCode> issueCandidate,
            Map<String, String> values,
            IThrowableProxy throwableProxy) {
        // A fingerprint is computed only for a known code whose proxy wraps the live throwable;
        // otherwise a supplied value is kept only if it matches FINGERPRINT, and null leaves the
        // field out.
        if (issueCandidate.isPresent() && throwableProxy instanceof ThrowableProxy proxy) {
            return ErrorFingerprint.create(issueCandidate.orElseThrow(), proxy.getThrowable());
        }

        String suppliedFingerprint = values.get("error_fingerprint");
        return suppliedFingerprint != null && FINGERPRINT.matcher(suppliedFingerprint).matches()
                ? suppliedFingerprint
                : null;
    }

    private static String safeCategory(String category) {
        // A category must start with a lowercase letter and hold at most 32 lowercase letters,
        // digits or underscores: "mail_v2" passes, while "Mail" or a 33-character value becomes
        // application.
        if (category == null || !category.matches("[a-z][a-z0-9_]{0,31}")) {
            return "application";
        }
        return category;
    }

    private static void addThrowableFields(Map<String, Object> payload, ILoggingEvent event) {
        IThrowableProxy throwableProxy = event.getThrowableProxy();
        // Exception type and stack trace are attached only at ERROR; a WARN event with a throwable
        // carries just its message.
        if (!Level.ERROR.equals(event.getLevel()) || throwableProxy == null) {
            return;
        }

        payload.put(EXCEPTION_TYPE_FIELD, throwableProxy.getClassName());
        // The rendered stack trace is redacted like the message, since exception messages inside
        // it can hold the same sensitive values.
        payload.put(STACK_TRACE_FIELD, LogValueRedactor.redact(ThrowableProxyUtil.asString(throwableProxy)));
    }

    private static void addTraceFields(Map<String, Object> payload, ILoggingEvent event) {
        // Nothing is written when the MDC holds neither a valid official context nor valid
        // Micrometer ids.
        GoogleCloudTraceContext.fromMdc(event.getMDCPropertyMap()).ifPresent(context -> {
            payload.put(GoogleCloudTraceContext.TRACE_FIELD, context.trace());
            payload.put(GoogleCloudTraceContext.SPAN_ID_FIELD, context.spanId());
            // trace_sampled is omitted when unknown instead of being written as null.
            if (context.sampled() != null) {
                payload.put(GoogleCloudTraceContext.TRACE_SAMPLED_FIELD, context.sampled());
            }
        });
    }

    private static Map<String, String> structuredValues(List<KeyValuePair> pairs) {
        Map<String, String> values = new LinkedHashMap<>();
        if (pairs == null) {
            return values;
        }
        for (KeyValuePair pair : pairs) {
            // Pairs with a null key or value are dropped; a repeated key keeps its last value, and
            // each value is stored in its toString form.
            if (pair != null && pair.key != null && pair.value != null) {
                values.put(pair.key, pair.value.toString());
            }
        }
        return values;
    }

    private static String googleSeverity(Level level) {
        if (level == null) {
            return "DEFAULT";
        }

        // TRACE and DEBUG both become DEBUG, WARN becomes WARNING, and any other level, such as
        // OFF, becomes DEFAULT.
        return switch (level.levelInt) {
            case Level.TRACE_INT, Level.DEBUG_INT -> "DEBUG";
            case Level.INFO_INT -> "INFO";
            case Level.WARN_INT -> "WARNING";
            case Level.ERROR_INT -> "ERROR";
            default -> "DEFAULT";
        };
    }
}
