/*
 * Small serializable pair of load status and "loaded once" flag, used to decide what to render. A
 * null status becomes IDLE; unavailable means it failed before any successful load, and
 * refreshFailed means it failed after one.
 */
package ch.horizon.ui.finance.view.portfolio;

import java.io.Serializable;

record PortfolioSummaryRenderState(
        PortfolioSummaryViewState.LoadStatus loadStatus,
        boolean successfullyLoaded) implements Serializable {

    PortfolioSummaryRenderState {
        loadStatus = loadStatus != null
                ? loadStatus
                : PortfolioSummaryViewState.LoadStatus.IDLE;
    }

    static PortfolioSummaryRenderState derive(PortfolioSummaryViewState.Snapshot view) {
        return new PortfolioSummaryRenderState(view.loadStatus(), view.successfullyLoaded());
    }

    boolean unavailable() {
        return loadStatus == PortfolioSummaryViewState.LoadStatus.FAILED && !successfullyLoaded;
    }

    boolean refreshFailed() {
        return loadStatus == PortfolioSummaryViewState.LoadStatus.FAILED && successfullyLoaded;
    }
}
