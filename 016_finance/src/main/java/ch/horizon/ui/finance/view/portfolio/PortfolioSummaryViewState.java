/*
 * Keeps the summary view's mutable state in two local signals: the selected person and a Snapshot
 * holding the presentation, load status and whether any load has succeeded. The presentation
 * signal is derived from the snapshot. Callers are expected to call loading() and then loaded(...)
 * or failed(). Changing the person resets the snapshot to idle, dropping the previous person's
 * data.
 */
package ch.horizon.ui.finance.view.portfolio;

import ch.horizon.finance.dto.portfolio.PortfolioPersonOption;

import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.local.ValueSignal;

import java.io.Serializable;
import java.util.Objects;

final class PortfolioSummaryViewState implements Serializable {

    private final ValueSignal<PortfolioPersonOption> selectedPerson =
            new ValueSignal<>(null);

    Signal<PortfolioPersonOption> selectedPersonSignal() {
        return selectedPerson.asReadonly();
    }

    PortfolioPersonOption selectedPerson() {
        return selectedPerson.peek();
    }

    /**
     * Compares by id rather than by instance, so another option with the same id changes nothing
     * and returns false. A real change stores the option, resets the snapshot to idle and returns
     * true.
     */
    boolean selectPerson(PortfolioPersonOption value) {
        var previous = selectedPerson.peek() == null
                ? null
                : selectedPerson.peek().id();
        var next = value == null ? null : value.id();
        if (Objects.equals(previous, next)) {
            return false;
        }
        selectedPerson.set(value);
        snapshot.set(Snapshot.idle());
        return true;
    }

    private final ValueSignal<Snapshot> snapshot =
            new ValueSignal<>(Snapshot.idle());
    /**
     * Must stay below snapshot, because field initializers run in textual order and map needs the
     * snapshot signal to exist.
     */
    private final Signal<PortfolioSummaryPresentation> presentation =
            snapshot.map(Snapshot::presentation);

    Signal<Snapshot> snapshotSignal() {
        return snapshot.asReadonly();
    }

    Signal<PortfolioSummaryPresentation> presentationSignal() {
        return presentation;
    }

    boolean isLoadFailed() {
        return snapshot.peek().loadStatus() == LoadStatus.FAILED;
    }

    boolean isUnavailable() {
        var current = snapshot.peek();
        return current.loadStatus() == LoadStatus.FAILED && !current.successfullyLoaded();
    }

    boolean isLoading() {
        var status = snapshot.peek().loadStatus();
        return status == LoadStatus.LOADING || status == LoadStatus.REFRESHING;
    }

    boolean isIdle() {
        return snapshot.peek().loadStatus() == LoadStatus.IDLE;
    }

    boolean isLoaded() {
        return snapshot.peek().successfullyLoaded();
    }

    LoadStatus getLoadStatus() {
        return snapshot.peek().loadStatus();
    }

    void loaded(PortfolioSummaryPresentation presentation) {
        snapshot.set(Snapshot.loaded(presentation));
    }

    /**
     * After a successful load this becomes REFRESHING and keeps the old presentation on screen;
     * otherwise it becomes LOADING with an empty presentation.
     */
    void loading() {
        var current = snapshot.peek();
        snapshot.set(current.successfullyLoaded()
                ? Snapshot.refreshing(current)
                : Snapshot.loading());
    }

    /**
     * Keeps the previous presentation and its loaded flag, so a failure after a load reads as a
     * failed refresh and a failure before any load reads as unavailable.
     */
    void failed() {
        snapshot.set(Snapshot.failed(snapshot.peek()));
    }

    enum LoadStatus {
        IDLE,
        LOADING,
        REFRESHING,
        LOADED,
        FAILED
    }

    record Snapshot(
            PortfolioSummaryPresentation presentation,
            LoadStatus loadStatus,
            boolean successfullyLoaded) implements Serializable {

        /**
         * A null presentation becomes the empty presentation and a null status becomes IDLE, so
         * readers never see nulls in either field.
         */
        Snapshot {
            presentation = presentation != null ? presentation : PortfolioSummaryPresentation.empty();
            loadStatus = loadStatus != null ? loadStatus : LoadStatus.IDLE;
        }

        private static Snapshot idle() {
            return new Snapshot(PortfolioSummaryPresentation.empty(), LoadStatus.IDLE, false);
        }

        private static Snapshot loading() {
            return new Snapshot(PortfolioSummaryPresentation.empty(), LoadStatus.LOADING, false);
        }

        private static Snapshot refreshing(Snapshot previous) {
            return new Snapshot(previous.presentation(), LoadStatus.REFRESHING, true);
        }

        private static Snapshot loaded(PortfolioSummaryPresentation presentation) {
            return new Snapshot(presentation, LoadStatus.LOADED, true);
        }

        private static Snapshot failed(Snapshot previous) {
            return new Snapshot(previous.presentation(), LoadStatus.FAILED, previous.successfullyLoaded());
        }
    }
}
