/*
 * Pins the redaction rules by exact output. Null and empty give an empty string. Email addresses
 * are masked, and so are values after secret-looking keys or a Bearer scheme. Every query
 * parameter value is replaced, even a harmless page number.
 */
package ch.horizon.core.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LogValueRedactorTest {

    @Test
    void redactsEmailsSecretValuesAndQueryParameterValues() {
        assertEquals("", LogValueRedactor.redact(null));
        assertEquals("", LogValueRedactor.redact(""));
        assertEquals("login of [REDACTED_EMAIL] failed", LogValueRedactor.redact("login of alice.b@example.ch failed"));
        assertEquals("password=[REDACTED], api-key: [REDACTED]; ok",
                LogValueRedactor.redact("password=hunter2, api-key: k1; ok"));
        assertEquals("Authorization: Bearer [REDACTED]", LogValueRedactor.redact("Authorization: Bearer eyJ.abc"));
        assertEquals("GET /a?page=[REDACTED]&token=[REDACTED] done", LogValueRedactor.redact("GET /a?page=2&token=t1 done"));
    }
}
