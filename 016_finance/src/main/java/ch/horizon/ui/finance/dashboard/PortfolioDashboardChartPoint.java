package ch.horizon.ui.finance.dashboard;

/**
 * A normalized point where 0 is the top edge and 100 the bottom edge of the trend plot.
 *
 * @param x the horizontal position between 0 and 100
 * @param y the vertical position between 0 and 100
 */
record PortfolioDashboardChartPoint(double x, double y) {
}
