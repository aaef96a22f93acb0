/*
 * Stores and reads boolean flags in the browser's localStorage for a given UI. Values are written
 * as the text "true" or "false", and reads are asynchronous, so results arrive through a callback.
 */
package ch.horizon.ui.base.storage;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.page.WebStorage;
import com.vaadin.flow.function.SerializableConsumer;

import java.io.Serializable;
import java.util.Objects;

public final class LocalStorageFlagStore {

    private LocalStorageFlagStore() {
    }

    public static void store(UI ui, String key, boolean value) {
        WebStorage.setItem(Objects.requireNonNull(ui, "ui must not be null"),
                WebStorage.Storage.LOCAL_STORAGE, requireKey(key), Boolean.toString(value));
    }

    public static void read(UI ui, String key, SerializableConsumer<Boolean> callback) {
        Objects.requireNonNull(callback, "callback must not be null");
        // The browser answers later, so the parsed value reaches the caller only through the
        // callback. Boolean.parseBoolean turns a missing item or any text other than "true"
        // (ignoring case) into false.
        WebStorage.getItem(Objects.requireNonNull(ui, "ui must not be null"),
                WebStorage.Storage.LOCAL_STORAGE, requireKey(key),
                (WebStorage.Callback & Serializable) value -> callback.accept(Boolean.parseBoolean(value)));
    }

    /**
     * Shared precondition for both operations: a null or blank key is rejected before any browser
     * call is made.
     */
    private static String requireKey(String key) {
        if (key == null || key.isBlank()) {
            throw new IllegalArgumentException("key must not be blank");
        }
        return key;
    }
}
