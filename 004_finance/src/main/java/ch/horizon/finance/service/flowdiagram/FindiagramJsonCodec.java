/*
 * Converts between the JSON exchange format and MoneyFlowDocument in both directions. Reading
 * parses bytes through a strictly configured mapper and validates every field. It renumbers
 * stations as s1, s2, … and connections as c1, c2, …, and keeps each station's incoming id and
 * logo path in the exchange metadata. Writing uses that metadata to map internal ids back to the
 * original ids, generates finflow_N ids for stations without metadata, fills blank areas and
 * symbols, and pretty-prints the tree. Every validation failure surfaces as
 * FindiagramValidationException carrying a field path.
 */
package ch.horizon.finance.service.flowdiagram;

import ch.horizon.finance.model.flowdiagram.MoneyFlowDocument;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tools.jackson.core.JacksonException;
import tools.jackson.core.StreamReadConstraints;
import tools.jackson.core.StreamReadFeature;
import tools.jackson.core.json.JsonFactory;
import tools.jackson.core.json.JsonFactoryBuilder;
import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

public final class FindiagramJsonCodec {
    /**
     * Pairs the file's titel with the parsed document; write takes the title back as a separate
     * argument.
     */
    public record Imported(String title, MoneyFlowDocument document) {}

    /**
     * Upper bound in bytes, enforced both by the explicit length check in read and by the parser's
     * maxDocumentLength.
     */
    public static final int MAX_FILE_BYTES = 2_000_000;

    /**
     * Duplicate keys, nesting deeper than 12, strings over 2,000 chars, documents over
     * MAX_FILE_BYTES and any token after the root value all make parsing throw a JacksonException,
     * which read reports as "syntax".
     */
    private static final JsonMapper MAPPER = JsonMapper.builder(JsonFactory.builder()
                    .enable(StreamReadFeature.STRICT_DUPLICATE_DETECTION)
                    .streamReadConstraints(StreamReadConstraints.builder()
                            .maxNestingDepth(12)
                            .maxStringLength(2_000)
                            .maxDocumentLength(MAX_FILE_BYTES)
                            .build())
                    .build())
            .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
            .build();
    /**
     * Used when a bundled example omits darstellung, and by write when the document has no
     * exchange metadata; its values satisfy validateAppearance.
     */
    private static final MoneyFlowDocument.Appearance DEFAULT_APPEARANCE = new MoneyFlowDocument.Appearance(
            "#ffffff", "auto", "#2563eb", "#64748b", "fliessende_punkte", 3.0, true
    );

    public Imported read(byte[] json) {
        return read(json, false);
    }

    /**
     * Same as read, except that a missing darstellung falls back to DEFAULT_APPEARANCE instead of
     * failing.
     */
    public Imported readBundledExample(byte[] json) {
        return read(json, true);
    }

    private Imported read(byte[] json, boolean bundledExample) {
        // Null, empty or oversized input is rejected before any parsing, with field "file".
        require(json != null && json.length > 0 && json.length <= MAX_FILE_BYTES, "file");
        try {
            JsonNode root = MAPPER.readTree(json);
            // A JSON null, top-level array or scalar fails here rather than in the field lookups
            // below.
            require(root != null && root.isObject(), "root");
            String title = text(root, "titel", 120, false);
            JsonNode rawStations = root.get("stationen");
            JsonNode rawConnections = root.get("verbindungen");
            // Requires one to 40 stations; connections may be an empty array but hold at most 80.
            require(rawStations != null && rawStations.isArray() && rawStations.size() >= 1 && rawStations.size() <= 40, "stationen");
            require(rawConnections != null && rawConnections.isArray() && rawConnections.size() <= 80, "verbindungen");

            List<MoneyFlowDocument.Station> stations = new ArrayList<>();
            Map<String, String> ids = new HashMap<>();
            // Insertion order follows station order, and since an entry is added only after a
            // station fully validates, its size equals the index of the station being processed,
            // which the error path below uses.
            Map<String, MoneyFlowDocument.StationReference> references = new LinkedHashMap<>();
            for (JsonNode station : rawStations) {
                try {
                    String originalId = text(station, "id", 160, false);
                    // New ids come from the count of stations accepted so far, so the third
                    // station becomes s3 whatever its incoming id says.
                    String id = "s" + (stations.size() + 1);
                    // A repeated incoming id fails as "id"; this map from original to new id later
                    // resolves connection ends.
                    require(ids.putIfAbsent(originalId, id) == null, "id");
                    // logoDatei may be absent or JSON null; a present value must be a non-blank
                    // string.
                    String logo = station.hasNonNull("logoDatei") ? text(station, "logoDatei", 2_000, false) : null;
                    require(validLogo(logo), "logoDatei");
                    stations.add(new MoneyFlowDocument.Station(
                            id, null, text(station, "name", 160, false), text(station, "bereich", 120, false),
                            text(station, "symbol", 8, false), text(station, "beschreibung", 160, true)
                    ));
                    references.put(id, new MoneyFlowDocument.StationReference(originalId, logo));
                } catch (FindiagramValidationException exception) {
                    // Prefixes the inner field with the station index, e.g. a blank name on the
                    // third station yields "stationen[2].name".
                    throw new FindiagramValidationException("stationen[" + references.size() + "]." + exception.field());
                }
            }

            List<MoneyFlowDocument.Connection> connections = new ArrayList<>();
            Set<String> pairs = new HashSet<>();
            for (JsonNode connection : rawConnections) {
                try {
                    // von and nach name incoming station ids; they are translated to s-ids, and an
                    // unknown id gives null and fails below.
                    String source = ids.get(text(connection, "von", 160, false));
                    String target = ids.get(text(connection, "nach", 160, false));
                    String kind = text(connection, "art", 160, false);
                    require(source != null, "von");
                    // Self-loops are rejected as "nach".
                    require(target != null && !source.equals(target), "nach");
                    require(kind.equals("geld") || kind.equals("reporting"), "art");
                    // Each ordered pair may appear once per kind, e.g. s1:s2:geld and s2:s1:geld
                    // are both accepted but a second s1:s2:geld fails.
                    require(pairs.add(source + ":" + target + ":" + kind), "duplicate");
                    connections.add(new MoneyFlowDocument.Connection("c" + (connections.size() + 1), source, target,
                            kind.equals("geld") ? MoneyFlowDocument.FlowKind.MONEY : MoneyFlowDocument.FlowKind.REPORTING));
                } catch (FindiagramValidationException exception) {
                    // The index is the number of connections accepted so far, i.e. this
                    // connection's position.
                    throw new FindiagramValidationException("verbindungen[" + connections.size() + "]." + exception.field());
                }
            }
            // Only bundled examples may omit darstellung; a present darstellung is validated even
            // for examples.
            MoneyFlowDocument.Appearance appearance = bundledExample && !root.has("darstellung")
                    ? DEFAULT_APPEARANCE : appearance(root.get("darstellung"));
            return new Imported(title, new MoneyFlowDocument(MoneyFlowDocument.CURRENT_SCHEMA_VERSION, List.copyOf(stations), List.copyOf(connections),
                    new MoneyFlowDocument.Exchange(appearance, Map.copyOf(references))));
        } catch (JacksonException exception) {
            // Parser failures, including the read constraints, collapse to "syntax";
            // FindiagramValidationException is not a JacksonException, so the field errors above
            // pass through unchanged.
            throw new FindiagramValidationException("syntax");
        }
    }

    /**
     * Builds the JSON tree from LinkedHashMaps so keys come out in a fixed order.
     */
    public byte[] write(String title, MoneyFlowDocument document, String defaultArea) {
        require(title != null && !title.isBlank() && title.length() <= 120, "titel");
        require(defaultArea != null && !defaultArea.isBlank() && defaultArea.length() <= 120, "bereich");
        require(!document.stations().isEmpty(), "stationen");
        // Checks the metadata first, so original ids stored in it are non-blank and distinct
        // before they are reused as output ids.
        validateExchange(document.exchange());
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("titel", title);
        Map<String, String> ids = new HashMap<>();
        Set<String> used = new HashSet<>();
        // Collects every stored original id first, so a generated id cannot take one that a later
        // station will claim.
        Set<String> reserved = new HashSet<>();
        document.stations().forEach(current -> {
            MoneyFlowDocument.StationReference stationReference = reference(document, current.id());
            if (stationReference != null) {
                reserved.add(stationReference.originalId());
            }
        });
        for (MoneyFlowDocument.Station station : document.stations()) {
            MoneyFlowDocument.StationReference reference = reference(document, station.id());
            // Stations with metadata get their original id back. Others keep their internal id
            // unless it is reserved or used, then try finflow_1, finflow_2, … until one is free.
            // For example, internal s3 without metadata, while another station's original id is
            // "s3", becomes finflow_1.
            String id = reference == null ? station.id() : reference.originalId();
            if (reference == null) {
                int suffix = 1;
                while (reserved.contains(id) || used.contains(id)) {
                    id = "finflow_" + suffix++;
                }
            }
            require(used.add(id), "stationen.id");
            ids.put(station.id(), id);
        }
        List<Map<String, Object>> stations = new ArrayList<>();
        for (MoneyFlowDocument.Station station : document.stations()) {
            // The error index is the number of stations already written, i.e. this station's
            // position.
            require(station.label().length() <= 160, "stationen[" + stations.size() + "].name");
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", ids.get(station.id()));
            item.put("name", station.label());
            // A blank area becomes defaultArea and a blank symbol becomes a bullet, so the values
            // meet read's non-blank rules for these fields.
            item.put("bereich", station.area().isBlank() ? defaultArea : station.area());
            item.put("symbol", station.symbol().isBlank() ? "•" : station.symbol());
            item.put("beschreibung", station.description());
            MoneyFlowDocument.StationReference reference = reference(document, station.id());
            // Without metadata, logoDatei is written as JSON null, which read accepts through
            // hasNonNull.
            item.put("logoDatei", reference == null ? null : reference.logoDatei());
            stations.add(item);
        }
        root.put("stationen", stations);
        root.put("verbindungen", document.connections().stream().map(connection -> Map.of(
                "von", ids.get(connection.sourceId()), "nach", ids.get(connection.targetId()),
                "art", connection.kind() == MoneyFlowDocument.FlowKind.MONEY ? "geld" : "reporting")).toList());
        MoneyFlowDocument.Appearance appearance = document.exchange() == null
                ? DEFAULT_APPEARANCE : document.exchange().appearance();
        Map<String, Object> display = new LinkedHashMap<>();
        display.put("hintergrund", appearance.hintergrund());
        // farbschema is left out when null, because read takes only a missing key as null and
        // rejects an explicit JSON null.
        if (appearance.farbschema() != null) {
            display.put("farbschema", appearance.farbschema());
        }
        display.put("farbeGeldfluss", appearance.farbeGeldfluss());
        display.put("farbeReporting", appearance.farbeReporting());
        display.put("animation", appearance.animation());
        display.put("dauerSekunden", appearance.dauerSekunden());
        display.put("endlosschleife", appearance.endlosschleife());
        root.put("darstellung", display);
        try {
            // A trailing newline is appended before encoding as UTF-8.
            return (MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(root) + "\n")
                    .getBytes(StandardCharsets.UTF_8);
        } catch (JacksonException exception) {
            throw new FindiagramValidationException("export");
        }
    }

    private static MoneyFlowDocument.StationReference reference(MoneyFlowDocument document, String id) {
        // Returns null when there is no metadata or no entry for this internal id.
        return document.exchange() == null ? null : document.exchange().stations().get(id);
    }

    private static MoneyFlowDocument.Appearance appearance(JsonNode node) {
        require(node != null && node.isObject(), "darstellung");
        // Type checks come first, so the asDouble and asBoolean calls below read values of the
        // expected JSON types.
        require(node.path("dauerSekunden").isNumber() && node.path("endlosschleife").isBoolean(), "darstellung");
        // The length caps only bound the strings; validateAppearance then checks their exact
        // formats.
        MoneyFlowDocument.Appearance result = new MoneyFlowDocument.Appearance(
                text(node, "hintergrund", 7, false),
                node.has("farbschema") ? text(node, "farbschema", 4, false) : null,
                text(node, "farbeGeldfluss", 7, false),
                text(node, "farbeReporting", 7, false),
                text(node, "animation", 30, false),
                node.path("dauerSekunden").asDouble(),
                node.path("endlosschleife").asBoolean()
        );
        validateAppearance(result);
        return result;
    }

    /**
     * Null metadata counts as valid; otherwise the appearance and at most 40 station references
     * are checked.
     */
    public static void validateExchange(MoneyFlowDocument.Exchange exchange) {
        if (exchange == null) {
            return;
        }
        validateAppearance(exchange.appearance());
        require(exchange.stations() != null && exchange.stations().size() <= 40, "metadata");
        Set<String> originals = new HashSet<>();
        exchange.stations().forEach((id, reference) -> {
            // Keys are internal station ids; each original id may appear only once across all
            // entries.
            require(id != null && id.matches("[A-Za-z0-9_-]{1,40}") && reference != null, "metadata");
            require(reference.originalId() != null && !reference.originalId().isBlank()
                    && reference.originalId().length() <= 160 && originals.add(reference.originalId()), "metadata.id");
            require(validLogo(reference.logoDatei()), "logoDatei");
        });
    }

    private static void validateAppearance(MoneyFlowDocument.Appearance value) {
        require(value != null, "darstellung");
        String[] colors = {value.hintergrund(), value.farbeGeldfluss(), value.farbeReporting()};
        String[] fields = {"hintergrund", "farbeGeldfluss", "farbeReporting"};
        for (var index = 0; index < colors.length; index++) {
            // Each color must be # followed by exactly six hex digits; the error path names the
            // offending field.
            require(colors[index] != null && colors[index].matches("#[0-9a-fA-F]{6}"), "darstellung." + fields[index]);
        }
        require(value.farbschema() == null || value.farbschema().equals("auto"), "darstellung.farbschema");
        require("fliessende_punkte".equals(value.animation()), "darstellung.animation");
        // isFinite rejects NaN and infinity before the inclusive 0.5 to 120 range check.
        require(Double.isFinite(value.dauerSekunden()) && value.dauerSekunden() >= 0.5 && value.dauerSekunden() <= 120,
                "darstellung.dauerSekunden");
    }

    /**
     * Null passes. Otherwise the value must be an absolute path with one leading slash, optional
     * segments of letters, digits, _ and -, and a file name ending in .png, .jpg, .jpeg, .webp or
     * .svg. For example, /logos/bank.svg passes, while //x.png and /a/../b.png fail.
     */
    private static boolean validLogo(String value) {
        return value == null || value.length() <= 2_000 && !value.contains("..")
                && value.matches("/(?!/)(?:[a-zA-Z0-9_-]+/)*[a-zA-Z0-9_.-]+\\.(?:png|jpe?g|webp|svg)");
    }

    /**
     * The field must be a JSON string no longer than max; blank values pass only when empty is
     * true, and errors are named after the field.
     */
    private static String text(JsonNode node, String field, int max, boolean empty) {
        require(node != null && node.isObject(), "object");
        JsonNode value = node.get(field);
        require(value != null && value.isString(), field);
        String result = value.asString();
        require(result.length() <= max && (empty || !result.isBlank()), field);
        return result;
    }

    /**
     * Failures carry only the field name; the exception message is fixed.
     */
    private static void require(boolean condition, String field) {
        if (!condition) {
            throw new FindiagramValidationException(field);
        }
    }
}
