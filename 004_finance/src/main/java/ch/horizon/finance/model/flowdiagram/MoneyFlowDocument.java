package ch.horizon.finance.model.flowdiagram;

import java.util.List;
import java.util.Map;

/**
 * Serializable document for a money-flow diagram.
 */
public record MoneyFlowDocument(
		int schemaVersion,
		List<Station> stations,
		List<Connection> connections,
		Exchange exchange) {

	/**
	 * Highest schema version supported by this class.
	 */
	public static final int CURRENT_SCHEMA_VERSION = 3;

	/**
	 * Maximum allowed length for a station label.
	 */
	public static final int MAX_STATION_LABEL_LENGTH = 255;

	/**
	 * Constructor for documents without an exchange section.
	 *
	 * @param schemaVersion schema version of the document
	 * @param stations stations in the document
	 * @param connections connections between stations
	 */
	public MoneyFlowDocument(int schemaVersion, List<Station> stations, List<Connection> connections) {
		// The exchange section is null for documents built this way.
		this(schemaVersion, stations, connections, null);
	}

	/**
	 * Persisted exchange section that models the node logos and appearance settings.
	 *
	 * @param appearance appearance settings
	 * @param stations   mapping of station ids to their references
	 */
	public record Exchange(Appearance appearance, Map<String, StationReference> stations) {
	}

	/**
	 * Persisted reference of one station in the exchange schema.
	 *
	 * @param originalId original station id
	 * @param logoDatei image file name used as node logo
	 */
	public record StationReference(String originalId, String logoDatei) {
	}

	/**
	 * Appearance settings persisted together with the diagram.
	 *
	 * @param hintergrund background
	 * @param farbschema color scheme
	 * @param farbeGeldfluss money-flow color
	 * @param farbeReporting reporting-flow color
	 * @param animation animation mode
	 * @param dauerSekunden animation duration in seconds
	 * @param endlosschleife whether the animation repeats continuously
	 */
	public record Appearance(
			String hintergrund,
			String farbschema,
			String farbeGeldfluss,
			String farbeReporting,
			String animation,
			double dauerSekunden,
			boolean endlosschleife) {
	}

	/**
	 * One station inside a diagram.
	 *
	 * @param id stable station id
	 * @param portfolioId associated portfolio id
	 * @param label visible station name
	 */
	public record Station(String id, Long portfolioId, String label, String area, String symbol, String description) {

		/**
		 * Creates a station without optional metadata.
		 *
		 * @param id stable station id
		 * @param portfolioId associated portfolio id
		 * @param label visible station name
		 */
		public Station(String id, Long portfolioId, String label) {
			// Metadata left out here ends up as empty strings.
			this(id, portfolioId, label, "", "", "");
		}

		@SuppressWarnings("squid:S1312")
		public Station {
			// Null metadata becomes an empty string, so JSON that lacks these fields still yields
			// non-null values.
			area = area == null ? "" : area;
			symbol = symbol == null ? "" : symbol;
			description = description == null ? "" : description;
		}
	}

	/**
	 * Semantic type of a drawn connection.
	 */
	public enum FlowKind {
		/**
		 * Money transfer.
		 */
		MONEY,

		/**
		 * Non-cash reporting relation.
		 */
		REPORTING
	}

	/**
	 * One directed connection between two stations.
	 *
	 * @param id stable connection id
	 * @param sourceId source station id
	 * @param targetId target station id
	 * @param kind semantic kind of the relation
	 */
	public record Connection(String id, String sourceId, String targetId, FlowKind kind) {

		/**
		 * Creates a money-flow connection.
		 *
		 * @param id stable connection id
		 * @param sourceId source station id
		 * @param targetId target station id
		 */
		public Connection(String id, String sourceId, String targetId) {
			this(id, sourceId, targetId, FlowKind.MONEY);
		}

		@SuppressWarnings("squid:S1312")
		public Connection {
			// A missing or null kind means MONEY, so connections stored without a kind read back
			// as money flows.
			kind = kind == null ? FlowKind.MONEY : kind;
		}
	}

	/**
	 * Returns an empty document.
	 *
	 * @return empty money-flow document
	 */
	public static MoneyFlowDocument empty() {
		// Uses the current schema version, immutable empty lists and no exchange section.
		return new MoneyFlowDocument(CURRENT_SCHEMA_VERSION, List.of(), List.of());
	}
}
