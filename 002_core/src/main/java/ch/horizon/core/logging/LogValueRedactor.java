package ch.horizon.core.logging;

import java.util.regex.Pattern;

final class LogValueRedactor {

    private static final Pattern EMAIL = Pattern.compile("(?i)\\b[A-Z0-9._%+-]{1,64}@[A-Z0-9.-]{1,253}\\.[A-Z]{2,63}\\b");

    private static final Pattern SENSITIVE_VALUE = Pattern.compile(
            "(?i)\\b(authorization|bearer|password|passwd|secret|token|api[-_]?key)\\b(\\s*[:=]?\\s*(?:(?:bearer|basic)\\s+)?)([^\\s,;]+)");

    private static final Pattern QUERY_PARAMETER = Pattern.compile("([?&][A-Za-z0-9_.~-]{1,64}=)[^&\\s]*");

    private LogValueRedactor() { }

    /**
     * Null and empty input both give "". Emails are replaced first, then sensitive key-value
     * pairs, then every query parameter value. For example, "password=abc" becomes
     * "password=[REDACTED]".
     */
    static String redact(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        String redacted = EMAIL.matcher(value).replaceAll("[REDACTED_EMAIL]");
        // Keeps the keyword and its separator and replaces only the value, up to whitespace, ','
        // or ';'. A Bearer or Basic scheme word counts as separator, so the credential is hidden.
        redacted = SENSITIVE_VALUE.matcher(redacted).replaceAll("$1$2[REDACTED]");
        return QUERY_PARAMETER.matcher(redacted).replaceAll("$1[REDACTED]");
    }
}
