package ch.horizon.ui.base.form;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.function.SerializableConsumer;
import com.vaadin.flow.internal.ExecutionContext;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.function.EffectAction;
import com.vaadin.flow.signals.function.SignalComputation;
import com.vaadin.flow.signals.local.ValueSignal;

import java.io.Serializable;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Reactive helpers for relationships between fields and components inside form views.
 */
public interface ReactiveSupport {

    /**
     * Returns a bidirectional internal signal bound to the value of {@code source}.
     *
     * @param source the component supplying and receiving the value
     * @param <V> the value type
     * @return a signal synchronized with {@code source}
     */
    default <V> ValueSignal<V> valueSignal(HasValue<?, V> source) {
        // Repeated calls for the same field return the same signal.
        return ReactiveFieldBinding.signalFor(source);
    }

    /**
     * Returns a read-only observation of the value currently carried by {@code source}.
     * The method does not expose a writable field contract.
     *
     * @param source the component supplying the value
     * @param <V> the value type
     * @return an independent observation of {@code source}
     */
    default <V> Signal<V> observedValueSignal(HasValue<?, V> source) {
        // Backed by a listener and its own cache, so this is a different signal than valueSignal
        // returns for the same field.
        return ObservedFieldValue.signalFor(source);
    }

    /**
     * Binds a field value to a longer-lived state signal owned by the surrounding view.
     */
    default <V> void bindValueState(HasValue<?, V> source, Signal<V> stateSignal, Consumer<V> stateUpdater) {
        Objects.requireNonNull(stateSignal, "State signal must not be null");
        Objects.requireNonNull(stateUpdater, "State updater must not be null");
        Component component = ReactiveFieldBinding.componentOf(source);
        source.addValueChangeListener((HasValue.ValueChangeListener<HasValue.ValueChangeEvent<V>> &
                Serializable) event -> {
            // Mirrors the cached binding: while detached the listener keeps the state in step;
            // while attached the bindValue write callback delivers changes.
            if (!component.isAttached()) {
                stateUpdater.accept(event.getValue());
            }
        });
        source.bindValue(stateSignal, (SerializableConsumer<V> & Serializable) stateUpdater::accept);
    }

    /**
     * Creates a reactive relationship from a field to another value.
     *
     * <p>The updater is delivered outside of Signal effect callbacks, before the next
     * client response, with the latest value. The first value observed by the effect
     * only establishes the baseline; unchanged values are not delivered again.</p>
     *
     * @param source the reactive source field
     * @param updater the derived update performed outside a signal effect callback
     * @param <V> the value type
     */
    @SuppressWarnings("serial")
    default <V> void dependsOn(HasValue<?, V> source, Consumer<V> updater) {
        Objects.requireNonNull(updater, "Updater must not be null");
        Component owner = ReactiveFieldBinding.componentOf(source);
        ValueSignal<V> signal = valueSignal(source);
        // The first effect run only records the baseline and delivers nothing.
        AtomicBoolean initialized = new AtomicBoolean();
        AtomicBoolean updateScheduled = new AtomicBoolean();
        // Starts at the current value so setting the field to its present value is never
        // delivered.
        AtomicReference<V> lastDeliveredValue = new AtomicReference<>(signal.peek());
        AtomicReference<V> pendingValue = new AtomicReference<>(signal.peek());
        // If the component detaches before the queued task runs, the flag is reset so a later
        // change can schedule again.
        owner.addDetachListener((ComponentEventListener<DetachEvent> & Serializable)
                event -> updateScheduled.set(false));

        // The effect is tied to the owner and reads signal.get() so it reruns on every value
        // change.
        Signal.effect(owner, (EffectAction & Serializable) () -> {
            V value = signal.get();
            // After the baseline, a value equal to the last delivered one is not scheduled.
            if (!initialized.getAndSet(true) || Objects.equals(lastDeliveredValue.get(), value)) {
                return;
            }
            pendingValue.set(value);
            // Only one task is queued per round trip; later changes just overwrite pendingValue.
            // Typing 1, 12, 123 before the response delivers 123 once.
            if (updateScheduled.compareAndSet(false, true)) {
                // Without a UI nothing is queued; lastDeliveredValue is unchanged, so the next
                // differing value is still delivered.
                owner.getUI().ifPresentOrElse(ui -> ui.beforeClientResponse(owner,
                        (SerializableConsumer<ExecutionContext> & Serializable) context -> {
                            V latestValue = pendingValue.get();
                            // Cleared before the updater runs, so field changes made by the
                            // updater can schedule a fresh task.
                            updateScheduled.set(false);
                            // Rechecked because the latest value may already equal the delivered
                            // one.
                            if (!Objects.equals(lastDeliveredValue.get(), latestValue)) {
                                lastDeliveredValue.set(latestValue);
                                updater.accept(latestValue);
                            }
                        }), () -> updateScheduled.set(false));
            }
        });
    }

    /**
     * Refreshes a derived aspect when a Binder field is changed by the user.
     * Only changes originating from the client, as reported by
     * {@link HasValue.ValueChangeEvent#isFromClient()}, trigger the updater.
     *
     * @param <BEAN> the bean type
     * @param binder the binder whose current bean is supplied to the updater
     * @param updater the derived update for relevant bean changes
     */
    @SuppressWarnings("serial")
    default <BEAN> void dependsOn(Binder<BEAN> binder, Consumer<BEAN> updater) {
        binder.addValueChangeListener((HasValue.ValueChangeListener<HasValue.ValueChangeEvent<?>> &
                Serializable) e -> {
            // Programmatic changes such as setValue or readBean are ignored, so an updater writing
            // to bound fields does not retrigger itself. getBean is null unless the binder uses
            // setBean.
            if (e.isFromClient()) {
                updater.accept(binder.getBean());
            }
        });
    }

    /**
     * Binds the component's visibility to a reactive condition based on the given source field.
     * The visibility of the target component is {@code true} if the visibilityCondition returns {@code true}.
     * The visibility is updated when the value of the source field changes.
     *
     * @param source the source field whose value is checked by the visibility condition
     * @param target the component whose visibility is controlled
     * @param visibleCondition the condition that determines the visibility of the component when the source field's value changes. The predicate's argument
     * has the same type as the source field's value.
     * @param <V> the type of the source field's value
     */
    default <V> void bindVisibility(HasValue<?, V> source, Component target, Predicate<V> visibleCondition) {
        Objects.requireNonNull(target, "Target component must not be null");
        Objects.requireNonNull(visibleCondition, "Visibility condition must not be null");
        ValueSignal<V> signal = valueSignal(source);
        // The computed signal re-evaluates on each value change; the predicate receives null for
        // an empty field.
        target.bindVisible(Signal.computed((SignalComputation<Boolean> & Serializable) () -> visibleCondition.test(signal.get())));
    }

    /**
     * Binds the component's visibility to the value of the given source field.
     * The visibility is {@code true} only if the source field contains {@code true}.
     * The visibility is updated when the value of the source field changes.
     *
     * @param source the source field whose value determines the visibility of the component
     * @param target the component whose visibility is controlled
     */
    default void bindVisibility(HasValue<?, Boolean> source, Component target) {
        // A null value hides the target.
        bindVisibility(source, target, val -> val != null && val);
    }

    /**
     * Binds the component's enabled state to a reactive condition based on the given source field.
     * The enabled state of the target component is {@code true} if the enabledCondition returns {@code true}.
     * The enabled state is updated when the value of the source field changes.
     *
     * @param source the source field whose value is checked by the enabled condition
     * @param target the component whose enabled state is controlled
     * @param enabledCondition the condition that determines the enabled state of the component when the source field's value changes.
     * The predicate's argument type is the same as the type of the source field's value.
     * @param <V> the type of the source field's value
     */
    default <V> void bindEnabled(HasValue<?, V> source, Component target, Predicate<V> enabledCondition) {
        Objects.requireNonNull(target, "Target component must not be null");
        Objects.requireNonNull(enabledCondition, "Enabled condition must not be null");
        ValueSignal<V> signal = valueSignal(source);
        // Bound on the element so the enabled state follows the computed signal.
        target.getElement().bindEnabled(Signal.computed((SignalComputation<Boolean> & Serializable) () -> enabledCondition.test(signal.get())));
    }

    /**
     * Binds the component's enabled state to the value of the given source field.
     * The enabled state is {@code true} only if the source field contains {@code true}.
     * The enabled state is updated when the value of the source field changes.
     *
     * @param source the source field whose value determines the enabled state of the component
     * @param target the component whose enabled state is controlled
     */
    default void bindEnabled(HasValue<?, Boolean> source, Component target) {
        // Boolean.TRUE::equals is null-safe: null and false both disable the target.
        bindEnabled(source, target, Boolean.TRUE::equals);
    }
}
