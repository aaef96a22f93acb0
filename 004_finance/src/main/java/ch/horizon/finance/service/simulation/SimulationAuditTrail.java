/*
 * Declares how a simulation run records what happens: free-text events per account, journal
 * entries with debit and credit accounts plus quantity, price, persona, reference and tax code,
 * and simulated transactions, either as ready objects or built from journal-style fields in one
 * call. SimulationEngineContext extends this interface, so simulation steps log through their
 * context.
 */
package ch.horizon.finance.service.simulation;

import ch.horizon.finance.dto.simulation.JournalCategory;
import ch.horizon.finance.dto.simulation.JournalTransactionType;
import ch.horizon.finance.dto.simulation.SimulatedTransaction;
import ch.horizon.finance.dto.simulation.SimulatedTransactionType;

import java.math.BigDecimal;

public interface SimulationAuditTrail {
    void logEvent(
            JournalCategory category,
            String description,
            BigDecimal amount,
            String account);

    void logJournalEntry(
            JournalCategory category,
            JournalTransactionType transactionType,
            String debitAccount,
            String creditAccount,
            BigDecimal amount,
            BigDecimal quantity,
            BigDecimal price,
            Long personaId,
            String description,
            Long referenceId,
            String taxCode);

    void registerTransaction(SimulatedTransaction transaction);

    /**
     * Takes only a debit account; besides portfolio and ISIN it carries a tax context id and a
     * source tax amount.
     */
    void registerJournaledTransaction(
            SimulatedTransactionType type,
            BigDecimal amount,
            Long portfolioId,
            String isin,
            JournalCategory category,
            JournalTransactionType transactionType,
            String description,
            BigDecimal quantity,
            BigDecimal price,
            Long personaId,
            String debitAccount,
            Long taxContextId,
            BigDecimal sourceTax);
}
