/*
 * Saves and reads the theme preference in the browser's localStorage under one fixed key, through
 * Vaadin's WebStorage helper for a given UI. store writes the preference's storage value and
 * treats null as SYSTEM. read fetches the stored string asynchronously and passes the callback
 * either the parsed preference or the fallback. The early-initialization script is loaded from a
 * classpath resource once, when the class initializes.
 */
package ch.horizon.ui.base.theme;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.page.WebStorage;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * Persists theme preferences in browser localStorage.
 */
public final class LocalStorageThemePreferenceStore implements ThemePreferenceStore {

    public static final String STORAGE_KEY = "horizon.theme.preference";

    /**
     * Shared instance that ThemePreferenceApplier uses for all of its reads and writes.
     */
    static final LocalStorageThemePreferenceStore INSTANCE = new LocalStorageThemePreferenceStore();

    /**
     * Read during class initialization. An IllegalStateException thrown by readResource surfaces
     * as an ExceptionInInitializerError the first time the class is used.
     */
    private static final String EARLY_INITIALIZATION_SCRIPT =
            readResource("theme-preference-early-init.js");

    @Override
    public String storageKey() {
        return STORAGE_KEY;
    }

    @Override
    public void store(UI ui, ThemePreference preference) {
        Objects.requireNonNull(ui, "ui must not be null");
        ThemePreference effectivePreference = preference == null ? ThemePreference.SYSTEM : preference;

        WebStorage.setItem(
                ui,
                WebStorage.Storage.LOCAL_STORAGE,
                STORAGE_KEY,
                effectivePreference.storageValue()
        );
    }

    @Override
    public void read(UI ui, ThemePreference fallbackPreference, Callback callback) {
        Objects.requireNonNull(ui, "ui must not be null");
        Objects.requireNonNull(callback, "callback must not be null");
        ThemePreference fallback = fallbackPreference == null ? ThemePreference.SYSTEM : fallbackPreference;

        // The callback is intersected with Serializable so the lambda can be serialized together
        // with the UI session. A null or blank stored value yields the fallback: for example, an
        // empty string with a null fallbackPreference delivers SYSTEM.
        WebStorage.getItem(
                ui,
                WebStorage.Storage.LOCAL_STORAGE,
                STORAGE_KEY,
                (WebStorage.Callback & Serializable) storedValue -> callback.accept(
                        storedValue != null && !storedValue.isBlank()
                                ? ThemePreference.fromStorageValue(storedValue)
                                : fallback
                )
        );
    }

    @Override
    public String earlyInitializationScript() {
        return EARLY_INITIALIZATION_SCRIPT;
    }

    private static String readResource(String resourceName) {
        // Absolute classpath path, so the script must sit in the resource folder that matches this
        // package.
        String resourcePath = "/ch/horizon/ui/base/theme/" + resourceName;

        try (InputStream inputStream =
                     LocalStorageThemePreferenceStore.class.getResourceAsStream(resourcePath)) {
            if (inputStream == null) {
                throw new IllegalStateException("Missing theme preference resource " + resourcePath);
            }

            // The bytes are decoded as UTF-8 regardless of the platform default charset.
            return new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw new IllegalStateException("Could not read theme preference resource " + resourcePath, exception);
        }
    }
}
