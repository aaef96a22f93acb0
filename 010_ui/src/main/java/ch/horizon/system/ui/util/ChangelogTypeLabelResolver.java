/*
 * Turns a changelog type into a display label by translating a key built from the lowercased type
 * name; a null type gives an empty string.
 */
package ch.horizon.system.ui.util;

import ch.horizon.system.model.ChangelogType;

import java.util.Locale;
import java.util.Objects;
import java.util.function.Function;

public final class ChangelogTypeLabelResolver {

	private static final String TYPE_LABEL_PREFIX = "system.changelog.type.";

	private ChangelogTypeLabelResolver() {
	}

	public static String localizedLabel(ChangelogType type, Function<String, String> translator) {
		if (type == null) {
			return "";
		}
		String key = TYPE_LABEL_PREFIX + type.name().toLowerCase(Locale.ROOT);
		String translatedLabel = Objects.requireNonNull(translator).apply(key);
		// Returns the raw type name when the translator gives null, blank text or the key itself,
		// which is treated as no translation.
		return translatedLabel == null || translatedLabel.isBlank() || key.equals(translatedLabel) ? type.name() : translatedLabel;
	}
}
