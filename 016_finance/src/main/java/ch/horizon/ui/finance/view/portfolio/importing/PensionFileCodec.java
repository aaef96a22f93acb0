/*
 * Turns the browser's JSON payload into one PensionFileValue per array element. Faults in the
 * file's structure reject the whole file with a PensionImportException whose message is "invalid".
 * Faults in a single value are only recorded in its problem field: "example", "missing", "future"
 * or "precision". The injected clock decides what counts as a future date.
 */
package ch.horizon.ui.finance.view.portfolio.importing;

import ch.horizon.finance.dto.portfolio.importing.PensionImportValue;
import ch.horizon.finance.service.portfolio.PensionImportException;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tools.jackson.core.StreamReadConstraints;
import tools.jackson.core.StreamReadFeature;
import tools.jackson.core.json.JsonFactory;
import tools.jackson.core.json.JsonFactoryBuilder;
import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * Decodes the browser file payload and checks it again on the server: strict JSON, bounded structure, decimal data,
 * unique keys, no future dates, and at most two decimal places.
 */
public final class PensionFileCodec {

    /**
     * Parsing rejects duplicate field names, nesting deeper than 4, strings longer than 400
     * characters, documents longer than 100,000, and any tokens after the top-level value.
     */
    private static final JsonMapper JSON = JsonMapper.builder(JsonFactory.builder().enable(StreamReadFeature.STRICT_DUPLICATE_DETECTION)
            .streamReadConstraints(StreamReadConstraints.builder()
                    .maxNestingDepth(4)
                    .maxStringLength(400)
                    .maxDocumentLength(100_000)
                    .build())
            .build())
            .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
            .build();

    private final Clock clock;

    /** Creates the file decoder. */
    public PensionFileCodec(final Clock clock) {
        this.clock = clock;
    }

    /** Reads the browser payload and marks the problem of each value, if any. */
    public List<PensionFileValue> read(final String payload) {
        // The limit is in UTF-8 bytes. 100,000 ASCII characters pass, but 50,001 two-byte
        // characters (100,002 bytes) fail.
        if (payload == null || payload.getBytes(StandardCharsets.UTF_8).length > 100_000) {
            throw invalid();
        }
        // Every RuntimeException thrown in this block ends in the catch below. This includes
        // Jackson read errors and LocalDate or BigDecimal parse errors.
        try {
            var root = JSON.readTree(payload);
            if (root == null || !root.isArray() || root.isEmpty() || root.size() > 100) {
                throw invalid();
            }
            var result = new ArrayList<PensionFileValue>();
            var keys = new HashSet<String>();
            for (var item : root) {
                // Each element needs exactly seven fields. The key, group, personLabel, provider
                // and simulated checks must pass. A null date or amount is allowed.
                if (!item.isObject() || item.size() != 7) {
                    throw invalid();
                }
                var key = text(item, "key", 80, false);
                var group = text(item, "group", 80, false);
                var person = text(item, "personLabel", 80, true);
                var provider = text(item, "provider", 300, false);
                // A key that repeats within the file rejects the whole file.
                if (!keys.add(key) || !item.path("simulated").isBoolean()) {
                    throw invalid();
                }
                var date = item.hasNonNull("date") ? LocalDate.parse(text(item, "date", 10, false)) : null;
                // The amount must be a JSON string, not a number. "1E+3" parses with scale -3, so
                // it is later marked "precision".
                var amount = item.hasNonNull("amount") ? new BigDecimal(text(item, "amount", 40, false)) : null;
                // The checks are ordered, so a simulated value is "example" even if its date is
                // missing. Examples: "12.345" has scale 3, which gives "precision". "123.45" has 3
                // integer digits and scale 2, so it is usable.
                var invalid = item.path("simulated").asBoolean() ? "example"
                        : date == null || amount == null
                        ? "missing"
                        : date.isAfter(LocalDate.now(clock))
                        ? "future"
                        : amount.signum() < 0 || amount.scale() > 2 || amount.scale() < 0 || amount.precision() - amount.scale() > 17
                        ? "precision"
                        : null;
                result.add(new PensionFileValue(key, group, person, provider, new PensionImportValue(key, date, amount), invalid));
            }
            return List.copyOf(result);
        } catch (RuntimeException e) {
            // Every failure collapses into the same message, so the caller cannot tell which check
            // failed.
            throw invalid();
        }
    }

    /**
     * Only a JSON string is accepted, so numbers, booleans and null fail. The length is counted in
     * UTF-16 chars. Characters below 32, such as tab or newline, fail. A blank value passes only
     * when empty is true.
     */
    private String text(final JsonNode node, final String field, final int maximum, final boolean empty) {
        var value = node.get(field);
        if (value == null || !value.isString()) {
            throw invalid();
        }
        var text = value.asString();
        if (text.length() > maximum || !empty && text.isBlank() || text.chars().anyMatch(c -> c < 32)) {
            throw invalid();
        }
        return text;
    }

    private PensionImportException invalid() {
        return new PensionImportException("invalid");
    }
}
