package ch.horizon.finance.dto.simulation;

/**
 * Top-level grouping of journal entries; the inline notes list typical contents.
 */
public enum JournalCategory {
    MARKET,       // Asset-Performance, Dividenden, Zinsen
    FISCAL,       // Steuern, AHV, BVG
    LIFECYCLE,    // Cashflows, Ziele, Life Events
    LIQUIDITY,    // Cash-Management, Sweeping, Debit-Zinsen
    SYSTEM        // Integrity, Rebalancing etc.
}
