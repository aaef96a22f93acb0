/*
 * Persists the drawer display state per application for a given UI. read delivers the value
 * through a callback instead of returning it, and receives the state to use when nothing is
 * stored.
 */
package ch.horizon.shell.layout;

import ch.horizon.core.common.model.AppIdentifier;

import com.vaadin.flow.component.UI;

import java.io.Serializable;

interface DrawerDisplayPreferenceStore {

    String storageKey(AppIdentifier appIdentifier);

    void store(UI ui, AppIdentifier appIdentifier, DrawerDisplayState state);

    void read(UI ui, AppIdentifier appIdentifier, DrawerDisplayState fallbackState, Callback callback);

    @FunctionalInterface
    interface Callback extends Serializable {
        void accept(DrawerDisplayState state);
    }
}
