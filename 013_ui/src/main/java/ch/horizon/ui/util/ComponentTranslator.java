package ch.horizon.ui.util;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasLabel;
import com.vaadin.flow.component.HasText;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.combobox.ComboBoxBase;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.textfield.TextFieldBase;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import org.springframework.util.StringUtils;

/**
 * Utility class for translating UI components dynamically.
 * Scans form components for keys starting with `#` or containing `#{...}`
 * and replaces the visible text with translations.
 */
public class ComponentTranslator {

    /**
     * Translates all components in the provided stream.
     * Uses a prefix to find translation keys.
     *
     * @param fields stream of components to translate
     * @param prefix translation key prefix (e.g. "project.form.")
     */
    public static void translate(Stream<Component> fields, String prefix) {
        // Each component gets its label, text and placeholder translated, whichever of those it
        // supports. A null or empty value is written back as "", and plain values pass through
        // unchanged.
        fields.forEach(field -> {
            // Translate Label
            if (field instanceof HasLabel hasLabel) {
                hasLabel.setLabel(translateKey(field, prefix, hasLabel.getLabel()));
            }
            // Translate Text (for Span, Div, Button, etc.)
            if (field instanceof HasText hasText) {
                hasText.setText(translateKey(field, prefix, hasText.getText()));
            }
            // Translate Placeholder
            if (field instanceof TextFieldBase<?, ?> internalFieldBase) {
                internalFieldBase.setPlaceholder(
                        translateKey(field, prefix, internalFieldBase.getPlaceholder()));
            } else if (field instanceof ComboBoxBase<?, ?, ?> comboBoxBase) {
                comboBoxBase.setPlaceholder(
                        translateKey(field, prefix, comboBoxBase.getPlaceholder()));
            }
        });
    }

    /**
     * Resolves a string containing translation keys and returns the translated result.
     *
     * @param component the component to get translation from
     * @param prefix    translation key prefix
     * @param value     the string containing keys
     * @param params    parameters to pass to translation
     * @return translated keys as a string, or raw string if unmatched
     */
    public static String translateKey(Component component, String prefix, String value, Object... params) {
        // Null or empty input yields "" so the setters in translate never receive null.
        if (value == null || !StringUtils.hasLength(value)) {
            return "";
        }
        // A leading '#' not followed by '{' makes the rest of the string one key. With prefix
        // "project.form.", "#name" looks up "project.form.name", and any later "#{" in it is not
        // expanded.
        if (value.startsWith("#") && !value.startsWith("#{")) {
            return component.getTranslation(prefix + value.replaceFirst("#",""), params);
        }
        if (value.contains("#{")) {
            String filteredValue = value;
            // Each pass resolves the first "#{" and restarts the search, so text taken from a
            // translation is scanned again. "Total #{sum} of #{max}" makes two lookups.
            while (filteredValue.contains("#{")) {
                int startIndex = filteredValue.indexOf("#{");
                // The search starts at the opening marker, so a '}' earlier in the text cannot
                // close this placeholder.
                int endIndex = filteredValue.indexOf("}", startIndex);
                // Unterminated placeholder: leave the rest as it is
                if (endIndex < 0) {
                    break;
                }
                String key = filteredValue.substring(startIndex + 2, endIndex);
                String keyValue = component.getTranslation(prefix + key, params);
                // String.replace is literal and replaces every copy of the same placeholder at
                // once, so a repeated key is looked up only once.
                filteredValue = filteredValue.replace("#{" + key + "}", keyValue);
            }
            return filteredValue;
        }
        return value;
    }

    /**
     * Translates keys for given field names. Returns a map preserving field order of provided array.
     *
     * @param component translation key owner
     * @param fields    array of field names to translate
     * @param prefix    translation prefix
     * @return LinkedHashMap of translated captions where key is field name and value is caption
     */
    public static LinkedHashMap<String, String> translateMap(Component component, String[] fields, String prefix) {
        // Keys are the bare field names in array order. For a duplicate name the first position is
        // kept, but the later caption replaces the earlier one.
        final LinkedHashMap<String, String> fieldCaptions = new LinkedHashMap<>(fields.length);
        for (int i = 0; i < fields.length; i++) {
            final String fieldKey = fields[i];
            final String translated = translateKey(component, prefix, "#"+fieldKey);
            // Missing translations are mapped to null
            if (isMissingTranslation(translated, prefix + fieldKey)) {
                fieldCaptions.put(fieldKey, null);
            } else {
                fieldCaptions.put(fieldKey, translated);
            }
        }
        return fieldCaptions;
    }

    /**
     * Translates keys for given field names and returns a field-aligned array.
     * Missing translations keep the matching array slot null.
     *
     * @param component translation key owner
     * @param fields    array of field names to translate
     * @param prefix    translation prefix
     * @return array of translated captions aligned with input field order
     */
    public static String[] translateArray(Component component, String[] fields, String prefix) {
        final String[] fieldCaptions = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            final String fieldKey = fields[i];
            final String translated = translateKey(component, prefix, "#" + fieldKey);

            // A null slot marks a missing caption, keeping indexes aligned with fields.
            fieldCaptions[i] = isMissingTranslation(translated, prefix + fieldKey) ? null : translated;
        }
        return fieldCaptions;
    }

    /**
     * Translates grid column headers using their column keys.
     *
     * @param grid target grid
     * @param prefix translation prefix, e.g. "scoring.table."
     */
    public static void translateGridColumns(Grid grid, String prefix) {
        final List<Grid.Column> columns = grid.getColumns();
        for (Grid.Column column : columns) {
            final String key = column.getKey();
            // Columns without a key keep their existing header.
            if (key == null) {
                continue;
            }
            final String translated = translateKey(column, prefix, "#" + key);
            // A missing translation leaves the current header in place rather than showing a
            // marker.
            if (!isMissingTranslation(translated, prefix + key)) {
                column.setHeader(translated);
            }
        }
    }

    /**
     * Treated as missing: empty, equal to the raw key, or starting with '?' or '!'. A genuine
     * translation beginning with either character is therefore rejected too.
     */
    private static boolean isMissingTranslation(String translated, String rawKey) {
        if (!StringUtils.hasLength(translated)) {
            return true;
        }
        return translated.equals(rawKey)
                || translated.equals("!" + rawKey + "!")
                || translated.equals("!{" + rawKey + "}!")
                || translated.startsWith("?")
                || translated.startsWith("!");
    }

    /**
     * Translates all bound fields that are components.
     *
     * @param fields    List of fields found in the form
     * @param prefix    translation key prefix
     */
    public static void translateBinder(Stream<HasValue<?, ?>> fields, String prefix) {
        // Bound fields that are not Components are dropped, because only Components can be
        // translated.
        final Stream<Component> componentStream = fields
                .map(f -> {
                    if (f instanceof Component) return (Component) f;
                    return null;
                })
                .filter(f -> f != null);

        translate(componentStream, prefix);
    }

    /**
     * Safely translates a key, returning the key itself if the translation is missing.
     *
     * @param component the component
     * @param key       the translation key
     * @param params    parameters
     * @return translated string, the key if missing, or empty if the key is empty
     */
    public static String getSafeTranslation(Component component, String key, Object... params) {
        // Unlike translateKey, no prefix is added and no '#' syntax is parsed; the key is used as
        // given.
        if (key == null || key.isEmpty()) return "";
        var s = component.getTranslation(key, params);
        // Results starting with '!' or '?' or equal to the key count as missing
        return normalizeSafeTranslation(key, s);
    }

    public static String getSafeTranslation(Component component, Locale locale, String key,
            Object... params) {
        if (key == null || key.isEmpty())
            return "";
        var s = component.getTranslation(locale, key, params);
        return normalizeSafeTranslation(key, s);
    }

    /**
     * On a miss the bare key is returned instead of a marker string.
     */
    private static String normalizeSafeTranslation(String key, String translation) {
        if (translation.startsWith("!") || translation.startsWith("?")
                || translation.equals(key))
            return key;
        return translation;
    }
}
