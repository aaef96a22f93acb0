/*
 * Holds one open flag per details state key as a local boolean signal, created lazily as false by
 * either the reader or the writer; null keys are rejected.
 */
package ch.horizon.ui.finance.view.portfolio;

import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.local.ValueSignal;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

final class PortfolioSummaryDisclosureState implements Serializable {

	private final Map<String, ValueSignal<Boolean>> opened = new HashMap<>();

	Signal<Boolean> openedSignal(String stateKey) {
		return signal(stateKey).asReadonly();
	}

	void setOpened(String stateKey, boolean value) {
		var openedState = signal(stateKey);
		// Writes only when the value differs, so dependents are not notified by no-op sets.
		if (!Boolean.valueOf(value).equals(openedState.peek())) {
			openedState.set(value);
		}
	}

	private ValueSignal<Boolean> signal(String stateKey) {
		Objects.requireNonNull(stateKey, "Details state key must not be null");
		return opened.computeIfAbsent(stateKey, ignored -> new ValueSignal<>(false));
	}
}
