/*
 * Turns the diagnostics of a validation result into data gaps that a caller can show in priority
 * order. create copies each diagnostic field by field and adds a category derived from the
 * affected field name. It then sorts blocking gaps ahead of non-blocking ones and, within each
 * group, errors before warnings before infos. The class keeps no state, so one Spring bean can
 * serve every caller.
 */
package ch.horizon.finance.service.consulting;

import ch.horizon.finance.dto.consulting.DataGap;
import ch.horizon.finance.dto.consulting.ValidationDiagnostic;
import ch.horizon.finance.dto.consulting.ValidationResult;

import java.util.Comparator;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
class DataGapFactory {

    /**
     * A null result yields an empty immutable list instead of failing. As an example of the
     * ordering, a blocking WARNING, a non-blocking ERROR and a blocking ERROR come out as blocking
     * ERROR, blocking WARNING, non-blocking ERROR. The reversed boolean key puts true first, and
     * severity rank decides only after that.
     */
    List<DataGap> create(ValidationResult validationResult) {
        if (validationResult == null) {
            return List.of();
        }

        return validationResult.diagnostics().stream()
            .map(this::toDataGap)
            .sorted(Comparator.comparing(DataGap::blocking).reversed()
                .thenComparing(this::severityRank))
            .toList();
    }

    private DataGap toDataGap(ValidationDiagnostic diagnostic) {
        return new DataGap(
            diagnostic.code(),
            resolveCategory(diagnostic),
            diagnostic.severity(),
            diagnostic.entityType(),
            diagnostic.entityId(),
            diagnostic.field(),
            diagnostic.blocking(),
            diagnostic.messageKey(),
            diagnostic.suggestedFix(),
            diagnostic.systemIssue()
        );
    }

    /**
     * The first matching field name wins: scenario, simulationStart, targetYear and name count as
     * projection setup, involvedPersonas as household, and primaryCashMember and timing as
     * cashflow. Any other non-null field counts as an assumption, and a diagnostic without a field
     * counts as general.
     */
    private DataGap.Category resolveCategory(ValidationDiagnostic diagnostic) {
        String field = diagnostic.field();
        if ("scenario".equals(field)
            || "simulationStart".equals(field)
            || "targetYear".equals(field)
            || "name".equals(field)) {
            return DataGap.Category.PROJECTION_SETUP;
        }
        if ("involvedPersonas".equals(field)) {
            return DataGap.Category.HOUSEHOLD;
        }
        if ("primaryCashMember".equals(field)) {
            return DataGap.Category.CASHFLOW;
        }
        if ("timing".equals(field)) {
            return DataGap.Category.CASHFLOW;
        }
        if (field != null) {
            return DataGap.Category.ASSUMPTION;
        }
        return DataGap.Category.GENERAL;
    }

    /**
     * A lower rank sorts first, so the ascending thenComparing puts ERROR (0) before WARNING (1)
     * before INFO (2).
     */
    private int severityRank(DataGap gap) {
        return switch (gap.severity()) {
            case ERROR -> 0;
            case WARNING -> 1;
            case INFO -> 2;
        };
    }
}
