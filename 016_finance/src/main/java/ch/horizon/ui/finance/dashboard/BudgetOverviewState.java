/*
 * Holds the panel's whole state in one signal, and each transition replaces it with a new snapshot
 * so readers see a consistent set of fields. The state starts as loading, choices and failed clear
 * the budget, and failed also resets the count to zero. snapshot() serves read-only bindings,
 * while current() peeks without registering a dependency, for use in event handlers.
 */
package ch.horizon.ui.finance.dashboard;

import ch.horizon.finance.dto.budget.BudgetSnapshot;

import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.local.ValueSignal;

/** Single signal owner for the dashboard-specific budget choice. */
final class BudgetOverviewState {

  private final ValueSignal<BudgetOverviewSnapshot> state =
      new ValueSignal<>(new BudgetOverviewSnapshot(null, 0, true, false, false));

  Signal<BudgetOverviewSnapshot> snapshot() {
    return state.asReadonly();
  }

  BudgetOverviewSnapshot current() {
    return state.peek();
  }

  void loading() {
    state.set(new BudgetOverviewSnapshot(null, 0, true, false, false));
  }

  void choices(long count, boolean unavailableSelection) {
    state.set(new BudgetOverviewSnapshot(null, count, false, false, unavailableSelection));
  }

  void selected(BudgetSnapshot budget, long count) {
    state.set(new BudgetOverviewSnapshot(budget, count, false, false, false));
  }

  void failed() {
    state.set(new BudgetOverviewSnapshot(null, 0, false, true, false));
  }
}
