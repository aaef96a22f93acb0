/*
 * Turns a MoneyFlowDocument into JSON text and back with one Jackson mapper. Jackson failures in
 * either direction are rethrown as IllegalArgumentException, with separate messages for writing
 * and reading.
 */
package ch.horizon.finance.model.flowdiagram;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/**
 * Persists the money-flow document as a JSON column.
 */
@Converter
public class MoneyFlowDocumentConverter implements AttributeConverter<MoneyFlowDocument, String> {

	/**
	 * The mapper is built once and shared by every conversion.
	 */
	private static final ObjectMapper MAPPER = JsonMapper.builder().build();

	@Override
	public String convertToDatabaseColumn(MoneyFlowDocument document) {
		try {
			return MAPPER.writeValueAsString(document);
		} catch (JacksonException e) {
			throw new IllegalArgumentException("Invalid money flow document", e);
		}
	}

	@Override
	public MoneyFlowDocument convertToEntityAttribute(String json) {
		try {
			MoneyFlowDocument document = MAPPER.readValue(json, MoneyFlowDocument.class);
			// Older schema versions are upgraded to the current one on read
			if (document.schemaVersion() == 1 || document.schemaVersion() == 2) {
				// The document is only relabelled. Stations, connections and exchange are carried
				// over unchanged, so a stored version 2 document comes back as version 3 with the
				// same content.
				return new MoneyFlowDocument(
						MoneyFlowDocument.CURRENT_SCHEMA_VERSION,
						document.stations(),
						document.connections(),
						document.exchange());
			}
			// Documents at version 3 and at any other version, such as 0 or 4, are returned
			// exactly as read.
			return document;
		} catch (JacksonException e) {
			throw new IllegalArgumentException("Invalid stored money flow document", e);
		}
	}
}
