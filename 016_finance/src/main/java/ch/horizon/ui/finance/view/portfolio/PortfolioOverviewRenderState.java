/*
 * Holds an immutable, serializable copy of a view-state snapshot for rendering, replacing a null
 * presentation or status with an empty presentation or IDLE. It also derives two flags that
 * separate a failed first load from a failed refresh.
 */
package ch.horizon.ui.finance.view.portfolio;

import java.io.Serializable;

record PortfolioOverviewRenderState(
        PortfolioOverviewPresentation presentation,
        PortfolioOverviewViewState.LoadStatus loadStatus,
        boolean successfullyLoaded
) implements Serializable {

    PortfolioOverviewRenderState {
        presentation = presentation != null ? presentation : PortfolioOverviewPresentation.empty();
        loadStatus = loadStatus != null ? loadStatus : PortfolioOverviewViewState.LoadStatus.IDLE;
    }

    static PortfolioOverviewRenderState derive(PortfolioOverviewViewState.Snapshot overview) {
        return new PortfolioOverviewRenderState(overview.presentation(), overview.loadStatus(),
                overview.successfullyLoaded());
    }

    /**
     * True when loading failed and nothing has ever loaded, so there is no data to show.
     */
    boolean unavailable() {
        return loadStatus == PortfolioOverviewViewState.LoadStatus.FAILED && !successfullyLoaded;
    }

    /**
     * True when a refresh failed after an earlier success, so the earlier presentation is still
     * available.
     */
    boolean refreshFailed() {
        return loadStatus == PortfolioOverviewViewState.LoadStatus.FAILED && successfullyLoaded;
    }
}
