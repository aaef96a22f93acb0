/*
 * Creates and caches one writable ValueSignal per field component, bound two-way to the field's
 * value through bindValue. The signal starts with the field's current value. A listener copies
 * changes into the signal while the component is detached. componentOf requires the source to be a
 * Component, since both this class and ObservedFieldValue cache their objects in component data.
 */
package ch.horizon.ui.base.form;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.function.SerializableConsumer;
import com.vaadin.flow.signals.local.ValueSignal;

import java.io.Serializable;
import java.util.Objects;

/**
 * Attaches a single bidirectional signal to a field's value, cached per component.
 */
final class ReactiveFieldBinding<V> {

    private final ValueSignal<V> signal;

    @SuppressWarnings("serial")
    private ReactiveFieldBinding(HasValue<?, V> source, Component component) {
        this.signal = new ValueSignal<>(source.getValue());
        // While the component is detached, keep the signal in step with the field manually
        source.addValueChangeListener((HasValue.ValueChangeListener<HasValue.ValueChangeEvent<V>> & Serializable) event -> {
            if (!component.isAttached()) {
                signal.set(event.getValue());
            }
        });
        // The write callback stores values that come from the field into the signal.
        source.bindValue(signal, (SerializableConsumer<V> & Serializable) signal::set);
    }

    static Component componentOf(HasValue<?, ?> source) {
        Objects.requireNonNull(source, "Source field must not be null");
        // HasValue implementations that are not components are rejected, because the cache lives
        // in component data.
        if (source instanceof Component component) {
            return component;
        }
        throw new IllegalArgumentException("Reactive source must be a Vaadin Component");
    }

    @SuppressWarnings("unchecked")
    static <V> ValueSignal<V> signalFor(HasValue<?, V> source) {
        Component component = componentOf(source);
        // Returning the cached signal means every helper on the same field shares one signal and
        // bindValue runs only once per component.
        ReactiveFieldBinding<?> existing = ComponentUtil.getData(component, ReactiveFieldBinding.class);
        if (existing != null) {
            return (ValueSignal<V>) existing.signal;
        }

        ReactiveFieldBinding<V> binding = new ReactiveFieldBinding<>(source, component);
        ComponentUtil.setData(component, ReactiveFieldBinding.class, binding);
        return binding.signal;
    }
}
