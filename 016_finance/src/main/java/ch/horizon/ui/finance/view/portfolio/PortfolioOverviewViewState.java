/*
 * Keeps the portfolio overview's load state in one ValueSignal of immutable Snapshot records.
 * loading(), loaded() and failed() each replace the whole snapshot, and the getters read it with
 * peek, which does not subscribe a running effect. snapshotSignal and presentationSignal give
 * read-only reactive views for the UI. A Snapshot keeps its presentation through refreshes and
 * failures, and its successfullyLoaded flag records whether any load has succeeded.
 */
package ch.horizon.ui.finance.view.portfolio;

import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.local.ValueSignal;

import java.io.Serializable;

final class PortfolioOverviewViewState implements Serializable {

    private final ValueSignal<Snapshot> snapshot = new ValueSignal<>(Snapshot.idle());
    /**
     * A derived signal that follows the presentation of whichever snapshot is current.
     */
    private final Signal<PortfolioOverviewPresentation> presentation =
            snapshot.map(Snapshot::presentation);

    enum LoadStatus { IDLE, LOADING, REFRESHING, LOADED, FAILED }

    /**
     * peek reads without registering a dependency, so calling this inside an effect does not make
     * the effect rerun.
     */
    PortfolioOverviewPresentation getPresentation() {
        return snapshot.peek().presentation();
    }

    PortfolioOverviewPresentation.Item getItem(Long portfolioId) {
        return snapshot.peek().presentation().itemsById().get(portfolioId);
    }

    boolean isLoadFailed() {
        return snapshot.peek().loadStatus() == LoadStatus.FAILED;
    }

    boolean isUnavailable() {
        Snapshot current = snapshot.peek();
        return current.loadStatus() == LoadStatus.FAILED && !current.successfullyLoaded();
    }

    boolean isIdle() {
        return snapshot.peek().loadStatus() == LoadStatus.IDLE;
    }

    /**
     * REFRESHING counts as loading, even though old data is still shown.
     */
    boolean isLoading() {
        LoadStatus status = snapshot.peek().loadStatus();
        return status == LoadStatus.LOADING || status == LoadStatus.REFRESHING;
    }

    Signal<Snapshot> snapshotSignal() {
        return snapshot.asReadonly();
    }

    Signal<PortfolioOverviewPresentation> presentationSignal() {
        return presentation;
    }

    void loaded(PortfolioOverviewPresentation presentation) {
        snapshot.set(Snapshot.loaded(presentation));
    }

    /**
     * After an earlier success, this moves to REFRESHING and keeps the flag set. Otherwise it
     * moves to LOADING with an empty presentation.
     */
    void loading() {
        Snapshot current = snapshot.peek();
        // Keep the previous presentation during a refresh.
        snapshot.set(current.successfullyLoaded() ? Snapshot.refreshing(current) : Snapshot.loading());
    }

    /**
     * Carries over the previous presentation and flag, so a failure after a success is a refresh
     * failure that keeps its data, and a failure before any success leaves the view unavailable.
     */
    void failed() {
        snapshot.set(Snapshot.failed(snapshot.peek()));
    }

    record Snapshot(PortfolioOverviewPresentation presentation, LoadStatus loadStatus,
                    boolean successfullyLoaded) implements Serializable {
        /**
         * A null presentation becomes the empty presentation and a null status becomes IDLE, so
         * readers never see null in either field.
         */
        Snapshot {
            presentation = presentation != null ? presentation : PortfolioOverviewPresentation.empty();
            loadStatus = loadStatus != null ? loadStatus : LoadStatus.IDLE;
        }

        private static Snapshot idle() {
            return new Snapshot(PortfolioOverviewPresentation.empty(), LoadStatus.IDLE, false);
        }

        private static Snapshot loading() {
            return new Snapshot(PortfolioOverviewPresentation.empty(), LoadStatus.LOADING, false);
        }

        private static Snapshot refreshing(Snapshot previous) {
            return new Snapshot(previous.presentation(), LoadStatus.REFRESHING, true);
        }

        private static Snapshot loaded(PortfolioOverviewPresentation presentation) {
            return new Snapshot(presentation, LoadStatus.LOADED, true);
        }

        private static Snapshot failed(Snapshot previous) {
            return new Snapshot(previous.presentation(), LoadStatus.FAILED,
                    previous.successfullyLoaded());
        }
    }
}
