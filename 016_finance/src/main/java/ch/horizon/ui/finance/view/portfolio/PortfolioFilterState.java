/*
 * Holds the portfolio filters (search text, type, person and task) as one immutable snapshot
 * inside a local value signal, with a derived read-only signal for each field. Every setter
 * compares its input with the current snapshot and publishes a new snapshot only when something
 * changes; its boolean return says whether it did. setTask resets all other filters to their
 * defaults, whereas applyRouteTask and clearTask change only the task and keep the other values.
 */
package ch.horizon.ui.finance.view.portfolio;

import ch.horizon.finance.dto.portfolio.PortfolioPersonOption;
import ch.horizon.finance.model.portfolio.PortfolioType;

import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.local.ValueSignal;

import java.io.Serializable;
import java.util.Objects;

/**
 * Signal-backed filter state for the portfolio views.
 */
final class PortfolioFilterState implements Serializable {

    /** Single snapshot of all filter values; setters only publish when a value actually changes. */
    private final ValueSignal<Snapshot> snapshot = new ValueSignal<>(Snapshot.initial());

    /**
     * Read-only view, so callers can only change state through the setters and their change
     * checks.
     */
    Signal<Snapshot> snapshotSignal() {
        return snapshot.asReadonly();
    }

    Signal<String> searchTextSignal() {
        return snapshot.map(Snapshot::searchText);
    }

    Signal<PortfolioType> selectedTypeSignal() {
        return snapshot.map(Snapshot::selectedType);
    }

    /**
     * Returns the snapshot through peek instead of through the mapped signals.
     */
    Snapshot current() {
        return snapshot.peek();
    }

    boolean setSearchText(String searchText) {
        Snapshot current = snapshot.peek();
        // Null is stored as "", so setSearchText(null) on an empty search returns false and
        // publishes nothing.
        String normalized = searchText != null ? searchText : "";
        if (Objects.equals(current.searchText(), normalized)) {
            return false;
        }
        snapshot.set(new Snapshot(normalized, current.selectedType(), current.task(), current.selectedPerson()));
        return true;
    }

    boolean setSelectedType(PortfolioType selectedType) {
        Snapshot current = snapshot.peek();
        if (current.selectedType() == selectedType) {
            return false;
        }
        snapshot.set(new Snapshot(current.searchText(), selectedType, current.task(), current.selectedPerson()));
        return true;
    }

    Signal<PortfolioPersonOption> selectedPersonSignal() {
        return snapshot.map(Snapshot::selectedPerson);
    }

    boolean setSelectedPerson(PortfolioPersonOption person) {
        Snapshot current = snapshot.peek();
        if (Objects.equals(current.selectedPerson(), person)) {
            return false;
        }
        snapshot.set(new Snapshot(current.searchText(), current.selectedType(), current.task(), person));
        return true;
    }

    Signal<PortfolioTask> taskSignal() {
        return snapshot.map(Snapshot::task);
    }

    /**
     * Selecting a task clears the search text, type and person. It returns false only when the
     * state already has exactly that task with every other filter at its default.
     */
    boolean setTask(PortfolioTask task) {
        Snapshot selected = new Snapshot("", null, task, null);
        if (Objects.equals(snapshot.peek(), selected)) {
            return false;
        }
        snapshot.set(selected);
        return true;
    }

    /**
     * Unlike setTask, a task taken from the route keeps the current search text, type and person.
     */
    boolean applyRouteTask(PortfolioTask task) {
        Snapshot current = snapshot.peek();
        if (current.task() == task) {
            return false;
        }
        snapshot.set(new Snapshot(current.searchText(), current.selectedType(), task, current.selectedPerson()));
        return true;
    }

    boolean clearTask() {
        Snapshot current = snapshot.peek();
        if (current.task() == null) {
            return false;
        }
        snapshot.set(new Snapshot(current.searchText(), current.selectedType(), null, current.selectedPerson()));
        return true;
    }

    /**
     * Immutable, so each change builds a new snapshot and equality between snapshots decides
     * whether setTask publishes.
     */
    record Snapshot(
            String searchText,
            PortfolioType selectedType,
            PortfolioTask task,
            PortfolioPersonOption selectedPerson) implements Serializable {

        /**
         * Normalizing here ensures every snapshot, including ones built by setters, holds non-null
         * search text.
         */
        Snapshot {
            searchText = searchText != null ? searchText : "";
        }

        private static Snapshot initial() {
            return new Snapshot("", null, null, null);
        }
    }
}
