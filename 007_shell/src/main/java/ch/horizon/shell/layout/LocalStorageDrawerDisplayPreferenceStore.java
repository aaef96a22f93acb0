/*
 * Stores the drawer display state in the browser's local storage under the key that
 * AppShellDrawerInitializer derives from the application identifier, so both use the same entry.
 * Reads go through WebStorage's callback API, which reports the value to the callback later.
 */
package ch.horizon.shell.layout;

import ch.horizon.core.common.model.AppIdentifier;
import ch.horizon.ui.base.drawer.AppShellDrawerInitializer;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.page.WebStorage;

import java.util.Objects;

final class LocalStorageDrawerDisplayPreferenceStore implements DrawerDisplayPreferenceStore {

    /**
     * Single shared instance; the private constructor prevents others.
     */
    static final LocalStorageDrawerDisplayPreferenceStore INSTANCE = new LocalStorageDrawerDisplayPreferenceStore();

    private LocalStorageDrawerDisplayPreferenceStore() {
    }

    @Override
    public String storageKey(AppIdentifier appIdentifier) {
        return AppShellDrawerInitializer.storageKey(appIdentifier);
    }

    @Override
    public void store(UI ui, AppIdentifier appIdentifier, DrawerDisplayState state) {
        Objects.requireNonNull(ui, "ui must not be null");
        // A null state is written as FULL.
        DrawerDisplayState effectiveState = state == null ? DrawerDisplayState.FULL : state;
        WebStorage.setItem(
                ui,
                WebStorage.Storage.LOCAL_STORAGE,
                storageKey(appIdentifier),
                effectiveState.storageValue()
        );
    }

    @Override
    public void read(UI ui, AppIdentifier appIdentifier, DrawerDisplayState fallbackState, Callback callback) {
        Objects.requireNonNull(ui, "ui must not be null");
        Objects.requireNonNull(callback, "callback must not be null");
        // A null fallback becomes FULL; the fallback is used only when nothing non-blank is
        // stored.
        DrawerDisplayState fallback = fallbackState == null ? DrawerDisplayState.FULL : fallbackState;
        // Blank or missing values give the fallback, while unknown non-blank text is parsed by
        // fromStorageValue and so gives FULL, not the fallback.
        WebStorage.getItem(
                ui,
                WebStorage.Storage.LOCAL_STORAGE,
                storageKey(appIdentifier),
                storedValue -> callback.accept(
                        storedValue == null || storedValue.isBlank()
                                ? fallback
                                : DrawerDisplayState.fromStorageValue(storedValue)
                )
        );
    }
}
