/*
 * Tracks in a boolean value signal whether a guided portfolio creation is pending. It offers a
 * read-only signal for observers and a direct read through isCreatePending.
 */
package ch.horizon.ui.finance.view.portfolio;

import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.local.ValueSignal;

import java.io.Serializable;

/**
 * Signal-backed state for the guided portfolio-creation workflow.
 */
final class PortfolioGuidedState implements Serializable {

    private final ValueSignal<Boolean> createPending = new ValueSignal<>(false);

    Signal<Boolean> createPendingSignal() {
        return createPending.asReadonly();
    }

    boolean isCreatePending() {
        return createPending.peek();
    }

    void setCreatePending(boolean pending) {
        // Setting only on a real change means repeated calls with the same value publish nothing
        // new.
        if (createPending.peek() != pending) {
            createPending.set(pending);
        }
    }

    void completeCreate() {
        setCreatePending(false);
    }
}
