/*
 * Ties Vaadin signal effects to a component's lifecycle. One helper waits for the owner's first
 * attach before creating the effect, then removes its own attach listener so later re-attaches do
 * not create it again. The other runs a handler for terminal loader states, uses each state's
 * revision to avoid repeat runs, and defers the handler until just before the next client
 * response.
 */
package ch.horizon.ui.base.util;

import ch.horizon.ui.base.loading.PollingAsyncLoader;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.function.SerializableConsumer;
import com.vaadin.flow.internal.ExecutionContext;
import com.vaadin.flow.shared.Registration;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.function.EffectAction;

import java.io.Serializable;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

public final class SignalEffectSupport {

    private SignalEffectSupport() {
    }

    @FunctionalInterface
    private interface SerializableEffectAction extends EffectAction, Serializable {
    }

    @FunctionalInterface
    private interface SerializableAttachListener extends ComponentEventListener<AttachEvent>, Serializable {
    }

    @FunctionalInterface
    private interface SerializableDetachListener extends ComponentEventListener<DetachEvent>, Serializable {
    }

    @FunctionalInterface
    private interface SerializableUiOperation extends SerializableConsumer<ExecutionContext>, Serializable {
    }

    public static void bindOnFirstAttach(Component owner, Runnable effect) {
        Objects.requireNonNull(owner, "Effect owner must not be null");
        Objects.requireNonNull(effect, "Effect must not be null");

        // Holds the attach listener's own registration so the listener can remove itself; it is
        // filled in only after addAttachListener returns.
        AtomicReference<Registration> bootstrapRegistration = new AtomicReference<>();
        SerializableAttachListener attachListener = event -> {
            Registration registration = bootstrapRegistration.getAndSet(null);
            if (registration != null) {
                registration.remove();
            }
            Signal.effect(owner, (SerializableEffectAction) effect::run);
        };
        bootstrapRegistration.set(owner.addAttachListener(attachListener));
    }

    /**
     * Executes terminal state handling only when the state is terminal.
     */
    public static <T> void bindTerminalState(
            Component owner,
            Signal<PollingAsyncLoader.LoadState<T>> stateSignal,
            Consumer<PollingAsyncLoader.LoadState<T>> terminalHandler) {
        Objects.requireNonNull(owner, "Effect owner must not be null");
        Objects.requireNonNull(stateSignal, "State signal must not be null");
        Objects.requireNonNull(terminalHandler, "Terminal handler must not be null");

        // Long.MIN_VALUE serves as the "no revision" marker for both counters.
        AtomicLong lastHandledRevision = new AtomicLong(Long.MIN_VALUE);
        AtomicLong pendingRevision = new AtomicLong(Long.MIN_VALUE);
        // Clearing the pending mark on detach lets the same terminal revision be scheduled again
        // after re-attach if its queued handler did not run.
        SerializableDetachListener detachListener = event -> pendingRevision.set(Long.MIN_VALUE);
        owner.addDetachListener(detachListener);

        Signal.effect(owner, (SerializableEffectAction) () -> {
            PollingAsyncLoader.LoadState<T> state = stateSignal.get();
            // Skips non-terminal states and a revision already handled; for example, once revision
            // 7 is handled, reading revision 7 again does nothing.
            if (!isTerminal(state.status()) || lastHandledRevision.get() == state.revision()) {
                return;
            }
            // Marks this revision as pending. If it was already pending, a handler is already
            // queued, so no second one is scheduled.
            if (pendingRevision.getAndSet(state.revision()) == state.revision()) {
                return;
            }

            // Run the handling code before the next client response (without triggering another server roundtrip)
            SerializableUiOperation handleTerminal = ignored -> {
                    // Clears the pending mark only if it still holds this revision, which leaves a
                    // newer pending revision in place.
                    pendingRevision.compareAndSet(state.revision(), Long.MIN_VALUE);
                    // Records the revision as handled. A duplicate queued run for the same
                    // revision stops here.
                    if (lastHandledRevision.getAndSet(state.revision()) == state.revision()) {
                        return;
                    }
                    terminalHandler.accept(state);
            };
            // With no UI present, nothing is scheduled, and the pending mark stays set until a
            // detach clears it.
            owner.getUI().ifPresent(ui -> ui.beforeClientResponse(owner, handleTerminal));
        });
    }

    /**
     * SUCCESS, FAILURE and CANCELLED count as terminal; the effect ignores any other status.
     */
    private static boolean isTerminal(PollingAsyncLoader.LoadStatus status) {
        return status == PollingAsyncLoader.LoadStatus.SUCCESS
                || status == PollingAsyncLoader.LoadStatus.FAILURE
                || status == PollingAsyncLoader.LoadStatus.CANCELLED;
    }
}
