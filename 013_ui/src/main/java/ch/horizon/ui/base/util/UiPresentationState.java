/*
 * Holds one UI's privacy mode as a local value signal that starts false, and exposes a plain read,
 * a read-only signal view and a setter.
 */
package ch.horizon.ui.base.util;

import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.local.ValueSignal;

import java.io.Serializable;

final class UiPresentationState implements Serializable {

    private final ValueSignal<Boolean> privacyMode = new ValueSignal<>(false);

    boolean isPrivacyMode() {
        return privacyMode.peek();
    }

    Signal<Boolean> privacyModeSignal() {
        return privacyMode.asReadonly();
    }

    void setPrivacyMode(boolean active) {
        privacyMode.set(active);
    }
}
