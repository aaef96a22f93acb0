/*
 * Holds one immutable money movement produced by the simulation, optionally with audit data such
 * as date, source, counter-portfolio, rate and rounding difference. Three factories fill the
 * record for plain, audited and rounding-adjustment entries, and isExternalCashflow classifies an
 * entry by its source type first and its transaction type second.
 */
package ch.horizon.finance.dto.simulation;

import java.math.BigDecimal;
import java.time.LocalDate;

/**
 * Immutable record representing a single financial transaction or balance
 * movement in the simulation.
 * Supports audit info if present.
 */
public record SimulatedTransaction(
                SimulatedTransactionType type,
                BigDecimal amount,
                Long portfolioId,
                String description,
                LocalDate date,
                Long sourceId,
                String sourceType,
                Long contraPortfolioId,
                BigDecimal appliedRate,
                BigDecimal roundingDifference,
                boolean isRetiredAtTime) {
        /**
         * Indicates if this transaction represents a real-world cashflow (outflow or
         * inflow) at the clearing level.
         */
        public boolean isExternalCashflow() {
                // Internal Clearing-to-Member transfers (REAL_ESTATE_SALE, DIVIDEND_TRANSFER)
                // are NOT real cashflows
                if ("REAL_ESTATE_SALE".equals(sourceType) || "DIVIDEND_TRANSFER".equals(sourceType)) {
                        // Checked before anything else, so an internal transfer is never external
                        // even when its type is CASHFLOW, TAX, FEE or INTEREST; the constant-first
                        // equals also tolerates a null source type.
                        return false;
                }
                // A CASHFLOW source is external whatever its type, so a WITHDRAWAL from a cashflow
                // source returns true. Other source types, including the INTEGRITY_CHECK set by
                // ofIntegrity, fall through to the type check.
                if ("CASHFLOW".equals(sourceType)) {
                        return true;
                }

                // Cashflows and operational expenses (TAX, FEE, INTEREST) represent actual
                // money entering or leaving the system
                return type == SimulatedTransactionType.CASHFLOW ||
                                type == SimulatedTransactionType.TAX ||
                                type == SimulatedTransactionType.FEE ||
                                type == SimulatedTransactionType.INTEREST;
        }

        /**
         * Factory for SimulatedTransaction without audit info.
         */
        public static SimulatedTransaction of(
                        SimulatedTransactionType type,
                        BigDecimal amount,
                        Long portfolioId,
                        String description) {
                // Leaves every audit field null, the rounding difference included, and marks the
                // entry as not retired, so readers of these fields see null for entries built
                // here.
                return new SimulatedTransaction(
                                type,
                                amount,
                                portfolioId,
                                description,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                false);
        }

        /**
         * Factory for AUDIT SimulatedTransaction with origin info.
         */
        public static SimulatedTransaction ofAudit(
                        SimulatedTransactionType type,
                        BigDecimal amount,
                        Long portfolioId,
                        String description,
                        LocalDate date,
                        Long sourceId,
                        String sourceType,
                        Long contraPortfolioId,
                        BigDecimal appliedRate,
                        boolean isRetiredAtTime) {
                // Unlike of, the rounding difference here is zero rather than null; the other
                // audit fields are stored exactly as passed.
                return new SimulatedTransaction(
                                type,
                                amount,
                                portfolioId,
                                description,
                                date,
                                sourceId,
                                sourceType,
                                contraPortfolioId,
                                appliedRate,
                                BigDecimal.ZERO,
                                isRetiredAtTime);
        }

        /**
         * Factory for AUDIT-only ADJUSTMENT transactions (like rounding
         * differences).
         */
        public static SimulatedTransaction ofIntegrity(
                        SimulatedTransactionType type,
                        BigDecimal amount,
                        Long portfolioId,
                        String description,
                        LocalDate date,
                        BigDecimal roundingDiff,
                        boolean isRetiredAtTime) {
                // Tags the entry with source type INTEGRITY_CHECK and keeps only date and rounding
                // difference as audit data. The type is not checked: with INTEGRITY_ADJUSTMENT
                // isExternalCashflow returns false, whereas a CASHFLOW, TAX, FEE or INTEREST type
                // would count as external.
                return new SimulatedTransaction(
                                type,
                                amount,
                                portfolioId,
                                description,
                                date,
                                null,
                                "INTEGRITY_CHECK",
                                null,
                                null,
                                roundingDiff,
                                isRetiredAtTime);
        }
}
