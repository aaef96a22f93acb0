package ch.horizon.finance.model.portfolio;

/**
 * A transaction has exactly one of these two directions.
 */
public enum TransactionType {
    /**
     * Money flows into the portfolio.
     */
    INFLOW,

    /**
     * Money leaves the portfolio.
     */
    OUTFLOW
}
