package ch.horizon.ui.finance.view.flowdiagram;

import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.local.ValueSignal;

/**
 * Graph view state held in local Vaadin signals: orientation, enlarged layout and animation.
 */
final class MoneyFlowGraphState {
    /**
     * Current orientation mode, initially auto.
     */
    private final ValueSignal<String> orientation = new ValueSignal<>("auto");
    /**
     * Whether the graph currently uses the enlarged layout mode.
     */
    private final ValueSignal<Boolean> enlarged = new ValueSignal<>(false);
    /**
     * Whether the flow animation is playing.
     */
    private final ValueSignal<Boolean> playing = new ValueSignal<>(true);

    Signal<String> orientation() {
        return orientation.asReadonly();
    }

    Signal<Boolean> enlarged() {
        return enlarged.asReadonly();
    }

    Signal<Boolean> playing() {
        return playing.asReadonly();
    }

    /**
     * The mode is stored as given, without validation.
     */
    void selectOrientation(String mode) {
        orientation.set(mode);
    }

    void toggleSize() {
        // peek reads without subscribing, so calling a toggle inside an effect does not make that
        // effect depend on its own signal.
        enlarged.set(!enlarged.peek());
    }

    void toggleMotion() {
        playing.set(!playing.peek());
    }

    /**
     * Reads the current animation flag without registering a UI effect dependency.
     */
    boolean isPlaying() {
        return playing.peek();
    }

    /**
     * Copies the current values only. Later changes to source do not propagate.
     */
    void copyFrom(MoneyFlowGraphState source) {
        orientation.set(source.orientation.peek());
        enlarged.set(source.enlarged.peek());
        playing.set(source.playing.peek());
    }
}
