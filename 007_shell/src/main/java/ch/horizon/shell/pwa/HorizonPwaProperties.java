/*
 * Binds the horizon.pwa settings used for the web app manifest and fills defaults in the compact
 * constructor, so no component is null after construction. It normalises language tags to
 * lower-case form and resolves a localised app name for a locale, falling back to the plain name.
 */
package ch.horizon.shell.pwa;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("horizon.pwa")
public record HorizonPwaProperties(
        String name,
        String defaultLanguage,
        Map<String, String> localizedNames,
        String shortName,
        String themeColor,
        String backgroundColor,
        String icon16x16,
        String icon32x32,
        String icon192x192,
        String icon512x512,
        String maskableIcon192x192,
        String maskableIcon512x512) {

    public HorizonPwaProperties {
        name = defaultIfBlank(name, "Horizon");
        // Becomes "" when unset or unparseable, and defaultLocale turns that into Locale.ROOT.
        defaultLanguage = normalizeLanguageTag(defaultLanguage);
        // Drops blank names and keys with no recognisable language, then normalises the keys.
        // "de_CH" and "de-CH" both become "de-ch", and if both are present the one met later in
        // iteration wins.
        localizedNames = localizedNames == null ? Map.of() : localizedNames.entrySet().stream()
                .filter(entry -> entry.getValue() != null && !entry.getValue().isBlank())
                .filter(entry -> !normalizeLanguageTag(entry.getKey()).isBlank())
                .collect(Collectors.toUnmodifiableMap(
                        entry -> normalizeLanguageTag(entry.getKey()),
                        Map.Entry::getValue,
                        (first, second) -> second));
        // Runs after name is resolved, so an unset short name copies the final name; the
        // background colour follows the resolved theme colour in the same way.
        shortName = defaultIfBlank(shortName, name);
        themeColor = defaultIfBlank(themeColor, "#111923");
        backgroundColor = defaultIfBlank(backgroundColor, themeColor);
        icon16x16 = defaultIfBlank(icon16x16, "icons/icon-16x16.png");
        icon32x32 = defaultIfBlank(icon32x32, "icons/icon-32x32.png");
        icon192x192 = defaultIfBlank(icon192x192, "icons/icon-192x192.png");
        icon512x512 = defaultIfBlank(icon512x512, "icons/icon-512x512.png");
        // Unset maskable icons become "" rather than null, and PwaManifestController checks them
        // with isBlank to leave them out.
        maskableIcon192x192 = defaultIfBlank(maskableIcon192x192, "");
        maskableIcon512x512 = defaultIfBlank(maskableIcon512x512, "");
    }

    /**
     * Tries the full normalised tag, then the bare language, then the default name; for Locale
     * de-CH it looks up "de-ch" and then "de".
     */
    public String name(Locale locale) {
        if (locale == null) {
            return name;
        }
        var languageTag = normalizeLanguageTag(locale.toLanguageTag());
        var localizedName = localizedNames.get(languageTag);
        if (localizedName == null) {
            localizedName = localizedNames.get(locale.getLanguage());
        }
        return defaultIfBlank(localizedName, name);
    }

    public Locale defaultLocale() {
        return defaultLanguage.isBlank() ? Locale.ROOT : Locale.forLanguageTag(defaultLanguage);
    }

    public List<Locale> supportedLocales() {
        return localizedNames.keySet().stream()
                .map(Locale::forLanguageTag)
                .toList();
    }

    private static String defaultIfBlank(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    private static String normalizeLanguageTag(String languageTag) {
        if (languageTag == null || languageTag.isBlank()) {
            return "";
        }
        var locale = Locale.forLanguageTag(languageTag.replace('_', '-'));
        // A tag whose language part is empty normalises to "", which callers treat as unset.
        return locale.getLanguage().isBlank() ? "" : locale.toLanguageTag().toLowerCase(Locale.ROOT);
    }
}
