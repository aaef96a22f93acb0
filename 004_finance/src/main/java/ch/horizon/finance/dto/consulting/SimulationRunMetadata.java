/*
 * Immutable record holding facts about one simulation run: ids, duration, snapshot and warning
 * counts, outcome status and run settings.
 */
package ch.horizon.finance.dto.consulting;

import java.time.LocalDate;

public record SimulationRunMetadata(
        String runId,
        String engineVersion,
        long calculationDurationMs,
        int snapshotCount,
        boolean successful,
        LocalDate startedAt,
        LocalDate finishedAt,
        SimulationRunStatus status,
        int warningCount,
        String assumptionVersion,
        String baseCurrency,
        String comparisonMode
) {}
