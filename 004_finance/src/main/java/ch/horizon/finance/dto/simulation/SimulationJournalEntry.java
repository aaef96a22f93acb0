/*
 * Describes one row of the simulation journal, either a per-month grid row or a summary row with
 * no year, month or age. The two factories differ only in how much they fill: of builds a summary
 * row, ofGrid passes every field through.
 */
package ch.horizon.finance.dto.simulation;

import java.math.BigDecimal;

/**
 * Technical journal entry for financial traceability.
 * Structured for direct mapping to the Grid/Drill-Down UI.
 */
public record SimulationJournalEntry(
        Integer year, // null -> Summary / Total
        Integer month, // null -> Summary / Total
        Integer simulatedAge, // null -> Summary / Total
        JournalCategory category,
        JournalTransactionType type,
        String messageKey, // I18N-key
        String logicReasoning, // How was this calculated?
        BigDecimal grossAmount,
        BigDecimal taxAmount,
        BigDecimal netAmount,
        Long sourceId,
        String sourceName,
        Long portfolioId,
        String portfolioName,
        Long contraPortfolioId,
        String contraPortfolioName,
        BigDecimal appliedRate,
        BigDecimal roundingDifference,
        boolean isRetired) {

    /**
     * Convenience factory for total/summary rows.
     */
    public static SimulationJournalEntry of(
            JournalCategory category,
            String messageKey,
            BigDecimal amount,
            String targetName) {
        // The single amount is written as both gross and net with tax left null, the target name
        // goes into the portfolio-name slot, and type, reasoning and all ids stay null; isRetired
        // is false.
        return new SimulationJournalEntry(null, null, null, category, null, messageKey, null, amount, null,
                amount, null, null, null, targetName, null, null, null, null, false);
    }

    /**
     * Full factory for grid rows.
     */
    public static SimulationJournalEntry ofGrid(
            Integer year,
            Integer month,
            Integer simulatedAge,
            JournalCategory category,
            JournalTransactionType type,
            String messageKey,
            String logicReasoning,
            BigDecimal gross,
            BigDecimal tax,
            BigDecimal net,
            Long sourceId,
            String sourceName,
            Long portfolioId,
            String portfolioName,
            Long contraPortfolioId,
            String contraPortfolioName,
            BigDecimal appliedRate,
            BigDecimal roundingDifference,
            boolean isRetired) {
        // Arguments map one-to-one onto the record components in the same order; nothing is
        // derived or checked.
        return new SimulationJournalEntry(year, month, simulatedAge, category, type, messageKey, logicReasoning,
                gross, tax, net, sourceId, sourceName, portfolioId, portfolioName, contraPortfolioId,
                contraPortfolioName, appliedRate, roundingDifference, isRetired);
    }
}
