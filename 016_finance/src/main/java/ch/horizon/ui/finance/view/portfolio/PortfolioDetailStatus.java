/*
 * Names the loading, loaded and two failure states of portfolio detail data.
 */
package ch.horizon.ui.finance.view.portfolio;

enum PortfolioDetailStatus {
    LOADING,
    LOADED,
    LOAD_FAILED,
    CALCULATION_FAILED
}
