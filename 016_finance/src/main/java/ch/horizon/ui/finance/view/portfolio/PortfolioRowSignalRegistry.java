/*
 * Gives each portfolio row its own computed signal. The signal reads the shared overview and
 * locale signals, so a row recomputes when either changes. Repeated requests for the same id
 * return the cached instance.
 */
package ch.horizon.ui.finance.view.portfolio;

import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.function.SignalComputation;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Caches one computed row signal per portfolio id, derived from the overview and locale signals.
 */
final class PortfolioRowSignalRegistry {

	private final Signal<PortfolioOverviewRenderState> overviewSignal;

	private final Signal<Locale> localeSignal;

	/**
	 * In insertion order by portfolio id; an entry is created on first request.
	 */
	private final Map<Long, Signal<PortfolioRowRenderState>> signals = new LinkedHashMap<>();

	PortfolioRowSignalRegistry(Signal<PortfolioOverviewRenderState> overviewSignal, Signal<Locale> localeSignal) {
		this.overviewSignal = Objects.requireNonNull(overviewSignal);
		this.localeSignal = Objects.requireNonNull(localeSignal);
	}

	Signal<PortfolioRowRenderState> signalFor(Long portfolioId) {
		// Cached computed signal that recalculates from the current overview and locale values
		// only when they change.
		return signals.computeIfAbsent(portfolioId, id -> Signal.cached(Signal.computed((SignalComputation<PortfolioRowRenderState> & Serializable) () -> PortfolioRowRenderState.derive(overviewSignal.get(),
				id,
				localeSignal.get()))));
	}
}
