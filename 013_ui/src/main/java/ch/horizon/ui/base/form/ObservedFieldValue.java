/*
 * Keeps one read-only signal per field component that mirrors the field's value. It is stored as
 * component data, so repeated requests for the same field share it. A value-change listener copies
 * each new field value into a private ValueSignal, and callers only receive a mapped view of that
 * signal.
 */
package ch.horizon.ui.base.form;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.function.SignalMapper;
import com.vaadin.flow.signals.local.ValueSignal;

import java.io.Serializable;

/**
 * Read-only, reactive observation of a field value, cached per component.
 * The observation exposes no write access to the field.
 */
final class ObservedFieldValue<V> {

    private final ValueSignal<V> value;
    private final Signal<V> observation;

    private ObservedFieldValue(HasValue<?, V> source) {
        this.value = new ValueSignal<>(source.getValue());
        // The identity mapping hands out a derived signal instead of the writable ValueSignal.
        this.observation = value.map((SignalMapper<V, V> & Serializable) current -> current);
        source.addValueChangeListener((HasValue.ValueChangeListener<HasValue.ValueChangeEvent<V>> &
                Serializable) event -> value.set(event.getValue()));
    }

    @SuppressWarnings({"serial", "unchecked"})
    static <V> Signal<V> signalFor(HasValue<?, V> source) {
        Component component = ReactiveFieldBinding.componentOf(source);
        // Lookup is keyed by class, so a component holds at most one observation, and later calls
        // return the same signal.
        ObservedFieldValue<?> existing = ComponentUtil.getData(component, ObservedFieldValue.class);
        if (existing == null) {
            existing = new ObservedFieldValue<>(source);
            ComponentUtil.setData(component, ObservedFieldValue.class, existing);
        }
        return (Signal<V>) existing.observation;
    }
}
