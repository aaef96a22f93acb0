/*
 * Loads four bundled JSON examples once, during class initialization. Each example is rebuilt so
 * that station ids and connection endpoints use the originalId from the example's exchange
 * references. The exchange map is re-keyed to those ids, and logo files are recorded per original
 * id. Callers then look up an example's key by document equality. They resolve a station's logo
 * path either from the document's exchange reference or by finding the station in an example.
 */
package ch.horizon.ui.finance.view.flowdiagram;

import ch.horizon.finance.model.flowdiagram.MoneyFlowDocument;
import ch.horizon.finance.service.flowdiagram.FindiagramJsonCodec;

import java.io.IOException;
import java.util.List;

/**
 * Built-in money-flow examples.
 */
final class MoneyFlowExampleCatalog {
    private static final String RESOURCE_PREFIX = "/finance/flowdiagram/examples/";
    /**
     * Any failure in load throws during static initialization, so the class cannot be used if a
     * resource is missing or unreadable.
     */
    private static final List<Example> EXAMPLES = List.of(
            load("private", "finanzfluss.json", "M20 8V5H6a3 3 0 0 0 0 6h15v9H6a3 3 0 0 1-3-3V8m18 6h-5v3h5"),
            load("budget", "budget-ziele.json", "M3 3v18h18M6 15l5-5 4 3 6-8m-5 0h5v5"),
            load("business", "unternehmen.json", "M3 21V6l9-3v18m0-12h9v12M7 8h1m-1 4h1m-1 4h1m10-3h1m-1 4h1M2 21h20"),
            load("reporting", "reporting.json", "M4 20V9m5 11V4m5 16v-8m5 8V6M2 20h20"));

    private MoneyFlowExampleCatalog() {
    }

    static List<Example> all() {
        return EXAMPLES;
    }

    /**
     * Provides the bundled logo of a built-in example station. Stations linked to a portfolio get none.
     */
    static String logoFor(MoneyFlowDocument.Station station) {
        if (station.portfolioId() != null) {
            return null;
        }
        for (var example : EXAMPLES) {
            // Matches by equals against each example's stations, so only unchanged example
            // stations find a logo.
            if (example.document().stations().contains(station)) {
                var file = example.logos().get(station.id());
                if (file != null) {
                    // Only the file name is kept: a hypothetical "logos/bank.svg" becomes
                    // "/horizon-theme/finance/flowdiagram/logos/bank.svg"; a name without '/' is
                    // kept whole, since lastIndexOf gives -1.
                    return "/horizon-theme/finance/flowdiagram/logos/"
                            + file.substring(file.lastIndexOf('/') + 1);
                }
            }
        }
        return null;
    }

    /**
     * Resolves a bundled logo from the document's exchange data, falling back to the station lookup.
     */
    static String logoFor(MoneyFlowDocument document, MoneyFlowDocument.Station station) {
        if (station.portfolioId() != null) {
            return null;
        }
        if (document.exchange() != null) {
            var reference = document.exchange().stations().get(station.id());
            // A reference with a logo file takes precedence over the station lookup.
            if (reference != null && reference.logoDatei() != null) {
                for (var example : EXAMPLES) {
                    if (example.logos().containsValue(reference.logoDatei())) {
                        var file = reference.logoDatei();
                        return "/horizon-theme/finance/flowdiagram/logos/"
                                + file.substring(file.lastIndexOf('/') + 1);
                    }
                }
                return null;
            }
        }
        // Reached when there is no exchange data, no reference for the station, or a reference
        // without a logo file.
        return logoFor(station);
    }

    static String exampleKeyFor(MoneyFlowDocument document) {
        // Compares whole documents and returns the first matching key, or null.
        return EXAMPLES.stream().filter(example -> example.document().equals(document)).map(Example::key).findFirst().orElse(null);
    }

    private static Example load(String key, String file, String iconPath) {
        try (var input = MoneyFlowExampleCatalog.class.getResourceAsStream(RESOURCE_PREFIX + file)) {
            if (input == null) {
                throw new IllegalStateException("Money flow example resource missing: " + file);
            }
            var imported = new FindiagramJsonCodec().readBundledExample(input.readAllBytes());
            var raw = imported.document();
            // Each station must have an exchange reference under its current id, or get returns
            // null and the originalId call fails. The rebuilt station gets null as its second
            // component.
            var stations = raw.stations().stream().map(station -> new MoneyFlowDocument.Station(
                    raw.exchange().stations().get(station.id()).originalId(),
                    null,
                    station.label(),
                    station.area(),
                    station.symbol(),
                    station.description())).toList();
            // Endpoints are remapped the same way, so connections point at the new station ids.
            var connections = raw.connections().stream()
                    .map(connection -> new MoneyFlowDocument.Connection(
                            connection.id(),
                            raw.exchange().stations().get(connection.sourceId()).originalId(),
                            raw.exchange().stations().get(connection.targetId()).originalId(),
                            connection.kind()))
                    .toList();
            // Only references with a logo file are kept. A duplicate originalId makes
            // toUnmodifiableMap throw.
            var logos = raw.exchange().stations().values().stream()
                    .filter(reference -> reference.logoDatei() != null)
                    .collect(java.util.stream.Collectors.toUnmodifiableMap(
                            MoneyFlowDocument.StationReference::originalId,
                            MoneyFlowDocument.StationReference::logoDatei));
            // The rebuilt document is stamped with the current schema version.
            return new Example(key, imported.title(), iconPath, logos,
                    new MoneyFlowDocument(
                            MoneyFlowDocument.CURRENT_SCHEMA_VERSION,
                            stations,
                            connections,
                            remapExchange(raw.exchange(), stations)));
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot read money flow example resource", exception);
        }
    }

    /**
     * Re-keys references from the imported ids to originalId, so
     * exchange().stations().get(station.id()) works for the rebuilt stations. Every station id
     * must have a matching reference, since toUnmodifiableMap rejects null values.
     */
    private static MoneyFlowDocument.Exchange remapExchange(MoneyFlowDocument.Exchange exchange,
                                                            List<MoneyFlowDocument.Station> stations) {
        var references = exchange.stations().values().stream()
                .collect(java.util.stream.Collectors.toUnmodifiableMap(
                        MoneyFlowDocument.StationReference::originalId, reference -> reference));
        return new MoneyFlowDocument.Exchange(
                exchange.appearance(),
                stations.stream().collect(
                        java.util.stream.Collectors.toUnmodifiableMap(
                                MoneyFlowDocument.Station::id, station -> references.get(station.id()))));
    }

    /**
     * Built-in example with its key, title, icon path, station logos and document.
     */
    record Example(String key, String title, String iconPath, java.util.Map<String, String> logos,
                   MoneyFlowDocument document) {
    }
}
