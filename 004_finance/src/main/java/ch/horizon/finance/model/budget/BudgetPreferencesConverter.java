/*
 * Stores BudgetPreferences in a single String column as JSON and reads it back. Every
 * serialization or parsing failure becomes an IllegalArgumentException carrying the key
 * budget.validation.preferences.
 */
package ch.horizon.finance.model.budget;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.json.JsonMapper;

@Converter
public class BudgetPreferencesConverter implements AttributeConverter<BudgetPreferences, String> {

    private static final JsonMapper MAPPER = JsonMapper.builder().build();

    @Override
    public String convertToDatabaseColumn(BudgetPreferences value) {
        try {
            // A null attribute is written as the JSON of empty preferences rather than as null.
            return MAPPER.writeValueAsString(value == null ? BudgetPreferences.empty() : value);
        } catch (JacksonException exception) {
            throw new IllegalArgumentException("budget.validation.preferences");
        }
    }

    @Override
    public BudgetPreferences convertToEntityAttribute(String value) {
        if (value == null || value.isBlank()) {
            return BudgetPreferences.empty();
        }
        // Text over 32,000 characters is rejected before any parsing.
        if (value.length() > 32_000) {
            throw new IllegalArgumentException("budget.validation.preferences");
        }
        try {
            // Jackson builds records through the canonical constructor, so missing or null fields
            // still get their defaults.
            return MAPPER.readValue(value, BudgetPreferences.class);
        } catch (JacksonException exception) {
            throw new IllegalArgumentException("budget.validation.preferences");
        }
    }
}
