/*
 * Replaces its children with loading, content or error components and records which of those it
 * shows in a signal. One CSS class per state, plus the aria-busy and data-load-state attributes,
 * are bound to that signal, so they follow every show call.
 */
package ch.horizon.ui.base.loading;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.signals.function.SignalMapper;
import com.vaadin.flow.signals.local.ValueSignal;

import java.io.Serializable;
import java.util.Objects;

/**
 * Stable container for the three coarse states of a feature load.
 */
public class ProgressiveLoadContainer extends Div {

    public enum State {LOADING, CONTENT, ERROR}

    /**
     * The state starts as null. Until the first show, no state class is present, aria-busy is
     * "false" and data-load-state is mapped to null.
     */
    private final ValueSignal<State> state = new ValueSignal<>(null);

    public ProgressiveLoadContainer() {
        addClassName("progressive-load-container");
        setWidthFull();
        // Each state has its own class, for example progressive-load-container--error, which is
        // present only while that state is current.
        for (var value : State.values()) {
            bindClassName(stateClassName(value),
                    state.map((SignalMapper<State, Boolean> & Serializable) current -> current == value));
        }
        getElement().bindAttribute("aria-busy",
                state.map((SignalMapper<State, String> & Serializable) current ->
                        current == State.LOADING ? "true" : "false"));
        getElement().bindAttribute("data-load-state",
                state.map((SignalMapper<State, String> & Serializable) current ->
                        current != null ? current.name().toLowerCase() : null));
    }

    public State getState() {
        return state.peek();
    }

    public void showLoading(Component loadingContent) {
        show(State.LOADING, loadingContent);
    }

    public void showContent(Component... content) {
        show(State.CONTENT, content);
    }

    public void showError(Component errorContent) {
        show(State.ERROR, errorContent);
    }

    private void show(State nextState, Component... content) {
        Objects.requireNonNull(nextState, "State must not be null");
        Objects.requireNonNull(content, "Content must not be null");
        // Each call replaces all children and never appends. The state is set after the new
        // content is added.
        removeAll();
        add(content);
        state.set(nextState);
    }

    private String stateClassName(State value) {
        return "progressive-load-container--" + value.name().toLowerCase();
    }
}
