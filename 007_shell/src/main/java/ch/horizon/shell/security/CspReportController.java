/*
 * Receives browser Content Security Policy violation reports on POST /csp-report, applies a
 * per-client rate limit, caps body size and array length, and can log one structured summary per
 * report. report() checks the rate limit, rejects a declared oversize body, reads the body with a
 * running cap, then passes the text to processReport. processReport parses JSON and sends legacy
 * "csp-report" objects, Reporting API arrays and single Reporting API objects to logSummary, and
 * sends everything else to a fixed CspDiagnosticContext. logSummaryEvent logs "needs-review"
 * contexts as error-level issue candidates and all other contexts as operational info events. The
 * summaryLogEnabled flag, read once at construction, decides whether any summary is logged.
 */
package ch.horizon.shell.security;

import ch.horizon.core.data.base.exception.RateLimitExceededException;
import ch.horizon.core.logging.IssueCandidateEventCode;
import ch.horizon.core.logging.StructuredLogEvent;
import ch.horizon.core.logging.StructuredLogField;
import ch.horizon.core.service.security.ratelimit.RateLimitService;
import ch.horizon.ui.base.util.ClientAddressResolver;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.Reader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

@RestController
public class CspReportController {

    /**
     * Applied to the declared Content-Length, which counts bytes, and to the characters actually
     * read; going over either returns 413.
     */
    static final int MAX_REPORT_BODY_CHARS = 8_192;
    /**
     * A JSON array with more entries than this gets 413 even when summary logging is off.
     */
    static final int MAX_REPORTS_PER_REQUEST = 20;

    private static final Logger LOG = LoggerFactory.getLogger(CspReportController.class);

    /**
     * Cap on each sanitized text field; longer values are cut here and get the "...[truncated]"
     * suffix.
     */
    private static final int MAX_SUMMARY_FIELD_CHARS = 240;
    /**
     * Scanned in this order by knownFieldPresence, so the presence string shows whether the sender
     * used hyphenated legacy names or camelCase Reporting API names.
     */
    private static final String[] CSP_REPORT_FIELD_NAMES = {
        "effective-directive",
        "violated-directive",
        "effectiveDirective",
        "blocked-uri",
        "blockedURL",
        "blockedUrl",
        "source-file",
        "sourceFile",
        "disposition",
        "status-code",
        "statusCode",
        "line-number",
        "lineNumber",
        "column-number",
        "columnNumber"
    };

    private final RateLimitService rateLimitService;
    private final ObjectMapper objectMapper;
    /**
     * When false, processReport still parses and enforces the array limit but logs nothing, not
     * even invalid JSON.
     */
    private final boolean summaryLogEnabled;

    public CspReportController(ObjectMapper objectMapper, HorizonCspProperties properties, RateLimitService rateLimitService) {
        this.rateLimitService = rateLimitService;
        this.objectMapper = objectMapper;
        this.summaryLogEnabled = properties.reportSummaryLogEnabled();
    }

    @PostMapping(
            path = "/csp-report",
            consumes = {
                MediaType.APPLICATION_JSON_VALUE,
                "application/csp-report",
                "application/reports+json",
                "*/*"
            }
    )
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void report(HttpServletRequest request) throws IOException {
        // The rate limit is checked before the body is touched, so a throttled client gets 429 and
        // its payload is never read.
        try {
            rateLimitService.checkCspReport(ClientAddressResolver.resolve(request));
        } catch (RateLimitExceededException exception) {
            throw new ResponseStatusException(HttpStatus.TOO_MANY_REQUESTS);
        }
        // An unknown length is -1 and passes this check; such chunked bodies are then bounded
        // while they are read.
        if (request.getContentLengthLong() > MAX_REPORT_BODY_CHARS) {
            logRejectedReport();
            throw new ResponseStatusException(HttpStatus.CONTENT_TOO_LARGE);
        }

        String reportBody = readBoundedBody(request);
        processReport(reportBody);
    }

    private static String readBoundedBody(HttpServletRequest request) throws IOException {
        // The initial capacity is the declared length clamped to 0..8192, so -1 gives 0 and 100000
        // gives 8192.
        StringBuilder body = new StringBuilder(Math.min(Math.max(request.getContentLength(), 0), MAX_REPORT_BODY_CHARS));
        char[] buffer = new char[512];
        try (Reader reader = request.getReader()) {
            int read;
            while ((read = reader.read(buffer)) != -1) {
                // Checking before the append keeps the builder within the cap; with 8000
                // characters held and a 512-character read, 8512 > 8192 gives 413.
                if (body.length() + read > MAX_REPORT_BODY_CHARS) {
                    logRejectedReport();
                    throw new ResponseStatusException(HttpStatus.CONTENT_TOO_LARGE);
                }
                body.append(buffer, 0, read);
            }
        }
        return body.toString();
    }

    /**
     * Used only for size rejections, so the reason is always body_too_large.
     */
    private static void logRejectedReport() {
        StructuredLogEvent.operational("CSP_REPORT_REJECTED", "csp")
                .with(StructuredLogField.REASON, "body_too_large")
                .logWarn(LOG, "CSP report rejected");
    }

    private void processReport(String reportBody) {
        try {
            JsonNode root = objectMapper.readTree(reportBody);
            // The count is checked before the logging flag, so oversized batches are rejected the
            // same way whatever the configuration.
            if (root.isArray() && root.size() > MAX_REPORTS_PER_REQUEST) {
                throw new ResponseStatusException(HttpStatus.CONTENT_TOO_LARGE);
            }
            if (!summaryLogEnabled) {
                return;
            }
            if (root.isArray()) {
                // An empty array is logged as a single no-report event with shape "array".
                if (root.isEmpty()) {
                    logSummaryEvent(CspDiagnosticContext.emptyReportsApi(reportBody.length()));
                    return;
                }
                // Every entry is validated before any is logged, so one bad entry turns the whole
                // batch into one invalid-report event with no per-entry summaries.
                for (JsonNode report : root) {
                    if (!isReportingApiReport(report)) {
                        logSummaryEvent(CspDiagnosticContext.invalidReport(reportBody.length()));
                        return;
                    }
                }
                // Each entry's "body" object is summarized, tagged with that entry's own "type".
                root.forEach(entry -> logSummary("reports-api", entry.path("body"), rawSummaryValue(entry, "type"), reportBody.length()));
                return;
            }
            // Legacy format needs a directive inside "csp-report"; without one the object falls
            // through to the Reporting API check below, and the report type is logged as "-".
            if (root.has("csp-report") && hasDirective(root.path("csp-report"))) {
                logSummary("legacy", root.path("csp-report"), "-", reportBody.length());
                return;
            }

            String rootReportType = rawSummaryValue(root, "type");
            if (isReportingApiReport(root)) {
                logSummary("reports-api", root.path("body"), rootReportType, reportBody.length());
            } else {
                logSummaryEvent(CspDiagnosticContext.invalidReport(reportBody.length()));
            }
        } catch (JacksonException ex) {
            if (summaryLogEnabled) {
                logSummaryEvent(CspDiagnosticContext.invalidJson(reportBody.length()));
            }
        }
    }

    /**
     * Requires an object with type "csp-violation" whose "body" object names a directive.
     */
    private static boolean isReportingApiReport(JsonNode report) {
        return report.isObject()
                && "csp-violation".equals(rawSummaryValue(report, "type"))
                && hasDirective(report.path("body"));
    }

    /**
     * Relies on rawSummaryValue returning "-" when none of the three directive names holds a
     * non-blank string.
     */
    private static boolean hasDirective(JsonNode report) {
        return report.isObject() && !"-".equals(rawSummaryValue(report,
                "effective-directive", "violated-directive", "effectiveDirective"));
    }

    private static void logSummary(String format, JsonNode report, String reportType, int bodyLength) {
        logSummaryEvent(CspDiagnosticContext.fromReport(format, report, reportType, bodyLength));
    }

    private static void logSummaryEvent(CspDiagnosticContext context) {
        if ("needs-review".equals(context.classification())) {
            withDiagnosticContext(StructuredLogEvent.issueCandidate(IssueCandidateEventCode.CSP_NEEDS_REVIEW), context)
                    .logError(LOG, "CSP report requires review", String.join("|", context.format(), context.directive(),
                            context.blockedUri(), context.source()));
            return;
        }
        withDiagnosticContext(StructuredLogEvent.operational(cspEventCode(context.classification()), "csp"), context)
                .logInfo(LOG, "CSP report classified");
    }

    private static StructuredLogEvent withDiagnosticContext(StructuredLogEvent event, CspDiagnosticContext context) {
        return event
                .with(StructuredLogField.CSP_FORMAT, context.format())
                .with(StructuredLogField.CSP_CLASSIFICATION, context.classification())
                .with(StructuredLogField.CSP_DIRECTIVE, context.directive())
                .with(StructuredLogField.CSP_BLOCKED_URI, context.blockedUri())
                .with(StructuredLogField.CSP_SOURCE, context.source())
                .with(StructuredLogField.CSP_DISPOSITION, context.disposition())
                .with(StructuredLogField.CSP_REPORT_TYPE, context.reportType())
                .with(StructuredLogField.CSP_PAYLOAD_SHAPE, context.payloadShape())
                .with(StructuredLogField.CSP_FIELD_PRESENCE, context.fieldPresence())
                .with(StructuredLogField.CSP_STATUS_CODE, context.statusCode())
                .with(StructuredLogField.CSP_LINE_NUMBER, context.lineNumber())
                .with(StructuredLogField.CSP_COLUMN_NUMBER, context.columnNumber())
                .with(StructuredLogField.CSP_BODY_LENGTH, context.bodyLength());
    }

    /**
     * Maps every classification other than "needs-review", which logSummaryEvent handles earlier,
     * to an operational event code.
     */
    private static String cspEventCode(String classification) {
        return switch (classification) {
            case "invalid-report" -> "CSP_INVALID_REPORT";
            case "invalid-json" -> "CSP_INVALID_JSON";
            case "known-flowclient-unsafe-eval" -> "CSP_KNOWN_REPORT";
            case "no-report" -> "CSP_NO_REPORT";
            default -> "CSP_REPORT_CLASSIFIED";
        };
    }

    /**
     * Runs on the raw values before sanitizing; for example "script-src", "eval" and
     * ".../VAADIN/build/FlowClient-abc.js" give the known case, while any other mix, including all
     * "-", gives needs-review.
     */
    private static String classifyReport(String directive, String blockedUri, String source) {
        if (isScriptDirective(directive) && isUnsafeEvalBlockedUri(blockedUri) && isFlowClientSource(source)) {
            return "known-flowclient-unsafe-eval";
        }
        return "needs-review";
    }

    /**
     * The "script-src " prefix form accepts a violated-directive that carries its source list,
     * such as "script-src 'self'".
     */
    private static boolean isScriptDirective(String directive) {
        return directive.equals("script-src")
                || directive.equals("script-src-elem")
                || directive.equals("script-src-attr")
                || directive.startsWith("script-src ");
    }

    private static boolean isFlowClientSource(String source) {
        return source.contains("/VAADIN/build/FlowClient-")
                || source.contains("/VAADIN/build/FlowClient.");
    }

    /**
     * Accepts the bare, unquoted keyword and single-quoted forms that browsers may report.
     */
    private static boolean isUnsafeEvalBlockedUri(String blockedUri) {
        return blockedUri.equals("eval")
                || blockedUri.equals("unsafe-eval")
                || blockedUri.equals("'unsafe-eval'");
    }

    /**
     * Returns the first non-blank string among the names in order and skips numbers and blanks;
     * "-" means none found. path yields a missing node for absent fields, so no null checks are
     * needed.
     */
    private static String rawSummaryValue(JsonNode report, String... fieldNames) {
        for (String fieldName : fieldNames) {
            JsonNode value = report.path(fieldName);
            if (value.isString() && !value.asString().isBlank()) {
                return value.asString();
            }
        }
        return "-";
    }

    /**
     * Takes the first integral value that fits in a long; a negative one returns null at once
     * without trying later names, so "status-code": -1 with "statusCode": 200 gives null.
     */
    private static Long rawNumericSummaryValue(JsonNode report, String... fieldNames) {
        for (String fieldName : fieldNames) {
            JsonNode value = report.path(fieldName);
            if (value.isIntegralNumber() && value.canConvertToLong()) {
                long number = value.longValue();
                return number >= 0 ? number : null;
            }
        }
        return null;
    }

    private static String payloadShape(JsonNode value) {
        if (value.isObject()) return "object";
        if (value.isArray()) return "array";
        if (value.isString()) return "string";
        if (value.isNumber()) return "number";
        if (value.isBoolean()) return "boolean";
        if (value.isNull()) return "null";
        return "missing";
    }

    /**
     * Joins the present names with commas in array order, for example
     * "effective-directive,blocked-uri"; "-" if none.
     */
    private static String knownFieldPresence(JsonNode report) {
        StringBuilder presentFields = new StringBuilder();
        for (String fieldName : CSP_REPORT_FIELD_NAMES) {
            if (report.has(fieldName)) {
                if (presentFields.length() > 0) {
                    presentFields.append(',');
                }
                presentFields.append(fieldName);
            }
        }
        return presentFields.isEmpty() ? "-" : presentFields.toString();
    }

    /**
     * Cuts to 240 characters first, turns control and line or paragraph separator characters into
     * '_', then collapses each whitespace run into one '_'. Control characters are replaced first,
     * so "a\n\nb" becomes "a__b", while "a  b" becomes "a_b". The extra 14 of capacity fits the
     * 14-character suffix added when the original was longer than 240.
     */
    private static String sanitizeSummaryField(String value) {
        StringBuilder sanitizedBuilder = new StringBuilder(Math.min(value.length(), MAX_SUMMARY_FIELD_CHARS + 14));
        int limit = Math.min(value.length(), MAX_SUMMARY_FIELD_CHARS);
        for (int index = 0; index < limit; index++) {
            char character = value.charAt(index);
            sanitizedBuilder.append(isLogSeparatorOrControl(character) ? '_' : character);
        }
        String sanitized = sanitizedBuilder.toString().replaceAll("\\s+", "_");
        if (sanitized.length() <= MAX_SUMMARY_FIELD_CHARS) {
            return value.length() <= MAX_SUMMARY_FIELD_CHARS ? sanitized : sanitized + "...[truncated]";
        }
        return sanitized.substring(0, MAX_SUMMARY_FIELD_CHARS) + "...[truncated]";
    }

    /**
     * isISOControl covers the C0 and C1 ranges, including tab, CR and LF; the two Unicode
     * separator types cover U+2028 and U+2029.
     */
    private static boolean isLogSeparatorOrControl(char value) {
        int type = Character.getType(value);
        return Character.isISOControl(value)
                || type == Character.LINE_SEPARATOR
                || type == Character.PARAGRAPH_SEPARATOR;
    }

    /**
     * One immutable row of log fields; text fields use "-" and numeric fields use null for absent
     * values.
     */
    private record CspDiagnosticContext(
            String format,
            String classification,
            String directive,
            String blockedUri,
            String source,
            String disposition,
            String reportType,
            String payloadShape,
            String fieldPresence,
            Long statusCode,
            Long lineNumber,
            Long columnNumber,
            int bodyLength
    ) {
        /**
         * Each lookup accepts both the legacy and the camelCase name; the classification is
         * computed from the unsanitized values.
         */
        private static CspDiagnosticContext fromReport(String format, JsonNode report, String reportType, int bodyLength) {
            String directive = rawSummaryValue(report, "effective-directive", "violated-directive", "effectiveDirective");
            String blockedUri = rawSummaryValue(report, "blocked-uri", "blockedURL", "blockedUrl");
            String source = rawSummaryValue(report, "source-file", "sourceFile");
            return new CspDiagnosticContext(
                    format,
                    classifyReport(directive, blockedUri, source),
                    sanitizeSummaryField(directive),
                    sanitizeSummaryField(blockedUri),
                    sanitizeSummaryField(source),
                    sanitizeSummaryField(rawSummaryValue(report, "disposition")),
                    sanitizeSummaryField(reportType),
                    CspReportController.payloadShape(report),
                    knownFieldPresence(report),
                    rawNumericSummaryValue(report, "status-code", "statusCode"),
                    rawNumericSummaryValue(report, "line-number", "lineNumber"),
                    rawNumericSummaryValue(report, "column-number", "columnNumber"),
                    bodyLength
            );
        }

        private static CspDiagnosticContext emptyReportsApi(int bodyLength) {
            return withoutReport("reports-api-empty", "no-report", "array", bodyLength);
        }

        private static CspDiagnosticContext invalidReport(int bodyLength) {
            return withoutReport("invalid-report", "invalid-report", "invalid", bodyLength);
        }

        private static CspDiagnosticContext invalidJson(int bodyLength) {
            return withoutReport("invalid-json", "invalid-json", "invalid-json", bodyLength);
        }

        /**
         * Builds a context for cases with no usable report, filling every report-derived field
         * with "-" or null.
         */
        private static CspDiagnosticContext withoutReport(String format, String classification, String payloadShape, int bodyLength) {
            return new CspDiagnosticContext(
                    format,
                    classification,
                    "-",
                    "-",
                    "-",
                    "-",
                    "-",
                    payloadShape,
                    "-",
                    null,
                    null,
                    null,
                    bodyLength
            );
        }
    }
}
