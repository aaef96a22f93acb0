/*
 * Serves the web app manifest. Only the name is localised, using the Accept-Language header
 * matched against the languages configured in HorizonPwaProperties; every other field comes
 * straight from those properties. The JSON is built from maps and serialised with the injected
 * ObjectMapper, and the response may be cached publicly for an hour.
 */
package ch.horizon.shell.pwa;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;

@RestController
@EnableConfigurationProperties(HorizonPwaProperties.class)
public class PwaManifestController {
    /**
     * Headers longer than this are not parsed at all and resolve to the default locale.
     */
    private static final int MAX_ACCEPT_LANGUAGE_LENGTH = 200;
    private static final MediaType MANIFEST_JSON = MediaType.valueOf("application/manifest+json");

    private final ObjectMapper objectMapper;
    private final HorizonPwaProperties properties;

    public PwaManifestController(ObjectMapper objectMapper, HorizonPwaProperties properties) {
        this.objectMapper = objectMapper;
        this.properties = properties;
    }

    @GetMapping(value = "/manifest.webmanifest", produces = "application/manifest+json")
    public ResponseEntity<String> manifest(
            @RequestHeader(name = HttpHeaders.ACCEPT_LANGUAGE, required = false) String acceptLanguage)
            throws JacksonException {
        var locale = resolveLocale(acceptLanguage);
        var manifest = Map.of(
                "name", properties.name(locale),
                "short_name", properties.shortName(),
                "start_url", ".",
                "scope", ".",
                "display", "standalone",
                "theme_color", properties.themeColor(),
                "background_color", properties.backgroundColor(),
                "icons", icons());
        // Content-Language reports the chosen locale, and Vary tells shared caches to keep one
        // copy per Accept-Language value. When no default language is configured and nothing
        // matches, the tag is "und" from Locale.ROOT.
        return ResponseEntity.ok()
                .contentType(MANIFEST_JSON)
                .cacheControl(CacheControl.maxAge(Duration.ofHours(1)).cachePublic())
                .header(HttpHeaders.CONTENT_LANGUAGE, locale.toLanguageTag())
                .header(HttpHeaders.VARY, HttpHeaders.ACCEPT_LANGUAGE)
                .body(objectMapper.writeValueAsString(manifest));
    }

    private List<Map<String, String>> icons() {
        // Copied into an ArrayList because List.of is immutable and maskable icons may be
        // appended.
        List<Map<String, String>> icons = new ArrayList<>(List.of(
                icon(properties.icon192x192(), "192x192"),
                icon(properties.icon512x512(), "512x512")));
        // Maskable icons are added only when configured, since unset ones are stored as "".
        if (!properties.maskableIcon192x192().isBlank()) {
            icons.add(maskableIcon(properties.maskableIcon192x192(), "192x192"));
        }
        if (!properties.maskableIcon512x512().isBlank()) {
            icons.add(maskableIcon(properties.maskableIcon512x512(), "512x512"));
        }
        return icons;
    }

    private static Map<String, String> maskableIcon(String src, String sizes) {
        return Map.of("src", src, "sizes", sizes, "type", "image/png", "purpose", "maskable");
    }

    private Locale resolveLocale(String acceptLanguage) {
        var defaultLocale = properties.defaultLocale();
        if (acceptLanguage == null || acceptLanguage.isBlank() || acceptLanguage.length() > MAX_ACCEPT_LANGUAGE_LENGTH) {
            return defaultLocale;
        }
        try {
            // Locale.lookup picks the best supported match for the weighted ranges. For
            // "fr-CH,de;q=0.8" with only de supported, fr-CH and then fr find nothing, so de is
            // chosen. If no range matches, the default locale is used.
            var selected = Locale.lookup(Locale.LanguageRange.parse(acceptLanguage), properties.supportedLocales());
            return selected == null ? defaultLocale : selected;
        } catch (IllegalArgumentException exception) {
            return defaultLocale;
        }
    }

    private static Map<String, String> icon(String src, String sizes) {
        return Map.of("src", src, "sizes", sizes, "type", "image/png");
    }

}
