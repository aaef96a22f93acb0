package ch.horizon.finance.dto.simulation;

/**
 * Of these, only CASHFLOW, TAX, FEE and INTEREST count as external cashflows.
 */
public enum SimulatedTransactionType {
    RETURN, MARKET_RETURN, TAX, CASHFLOW, WITHDRAWAL, INVESTMENT, FEE, REBALANCING,
    INTEREST, // Internal simulation metric: Cash interest / debt delta
    INTEGRITY_ADJUSTMENT // Internal bookkeeping: Rounding differences
}
