/*
 * Nulls the start date unless the start trigger is DATE, and the end date unless the end trigger
 * is DATE and the event is not one-time; a null timing is left alone.
 */
package ch.horizon.finance.service.cashflow;

import ch.horizon.finance.model.cashflow.CashflowTiming;
import ch.horizon.finance.model.strategy.TimingTriggerType;

import org.jspecify.annotations.Nullable;

/** Clears schedule fields that are no longer authoritative for their selected trigger. */
public final class CashflowTimingNormalizer {
	private CashflowTimingNormalizer() {
	}

	public static void normalize(@Nullable CashflowTiming timing) {
		if (timing == null) {
			return;
		}
		if (!TimingTriggerType.DATE.equals(timing.getStartTriggerType())) {
			timing.setStartDate(null);
		}
		if (!TimingTriggerType.DATE.equals(timing.getEndTriggerType()) || timing.isOneTimeEvent()) {
			timing.setEndDate(null);
		}
	}
}
