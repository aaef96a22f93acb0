/*
 * Builds one self-contained HTML report string for a consulting case: a CSS block followed by a
 * fixed sequence of sections that read from the case's active outcome, validation result, data
 * gaps, tasks and recommendations. renderHtml is the only public entry point; it rejects a missing
 * snapshot or outcome once, and every private render step after it relies on that guard. Each step
 * appends straight into one shared StringBuilder, so the order of calls is the order of sections
 * in the output. Validation diagnostics and journal entries are sorted into buckets by a warning
 * registry and then merged into counted groups. Case text is HTML-escaped before insertion.
 */
package ch.horizon.ui.finance.service;

import ch.horizon.finance.dto.consulting.CaseTask;
import ch.horizon.finance.dto.consulting.ConsultingCaseSnapshot;
import ch.horizon.finance.dto.consulting.ConsultingRecommendation;
import ch.horizon.finance.dto.consulting.DataGap;
import ch.horizon.finance.dto.consulting.SimulationReportMetrics;
import ch.horizon.finance.dto.consulting.SimulationRunMetadata;
import ch.horizon.finance.dto.consulting.ValidationDiagnostic;
import ch.horizon.finance.dto.simulation.JournalCategory;
import ch.horizon.finance.dto.simulation.SimulationJournalEntry;
import ch.horizon.finance.dto.simulation.SimulationSnapshot;
import ch.horizon.finance.model.util.RetirementAssumptions;
import ch.horizon.ui.base.util.FormatUtil;
import ch.horizon.ui.util.I18nBuilder;

import com.vaadin.flow.component.html.Span;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Renders the simulation results of a consulting case as an HTML report.
 * <p>
 * The report covers the starting position, run metadata, regulatory notes,
 * warnings and diagnostics, the feasibility verdict, inflation effects,
 * open items and recommended next steps.
 * </p>
 */
@Service
public class SimulationReportRenderer {

    /**
     * Created directly rather than injected, and shared by every call on this singleton service.
     * It supplies severity badge labels, the CSS class suffixes used for advice boxes, and the
     * case status text.
     */
    private final ConsultingDisplayMapper displayMapper = new ConsultingDisplayMapper();
    /**
     * Decides which bucket a diagnostic belongs to, whether a journal entry counts as a warning,
     * and the label for a journal category. The bucket counts, the timing rank and the journal
     * section all depend on it.
     */
    private final ConsultingWarningRegistry warningRegistry = new ConsultingWarningRegistry();

    /**
     * Prepended to every rendered report so the HTML styles itself wherever it is embedded.
     * Colours come from Lumo theme variables, and some have app-specific fallbacks. The
     * advice-CRITICAL, advice-WARNING and advice-INFO rules only apply when the mapper's
     * badgeCssClass returns exactly CRITICAL, WARNING or INFO, because that value is appended to
     * "advice-".
     */
    private static final String CSS = "<style>"
            + "  .simulation-report { font-family: var(--lumo-font-family); color: var(--lumo-body-text-color); line-height: 1.6; max-width: 900px; margin: auto; }"
            + "  .report-header { color: var(--lumo-primary-color); border-bottom: 2px solid var(--lumo-primary-color); padding-bottom: 10px; margin-bottom: 30px; }"
            + "  .status-tag { text-align: right; font-size: 0.8em; color: var(--lumo-secondary-text-color); }"
            + "  .summary-box { background: var(--lumo-contrast-5pct); padding: 20px; border-radius: 12px; margin: 20px 0; border: 1px solid var(--lumo-contrast-10pct); }"
            + "  .verdict-box { border-left: 6px solid; padding: 20px; border-radius: 8px; margin: 20px 0; }"
            + "  .verdict-success { border-color: var(--lumo-success-color); background: var(--lumo-success-color-10pct); }"
            + "  .verdict-error { border-color: var(--lumo-error-color); background: var(--lumo-error-color-10pct); }"
            + "  .verdict-warning { border-color: var(--app-feedback-warning-border, var(--lumo-warning-color-20pct)); background: var(--app-feedback-warning-surface, var(--lumo-warning-color-10pct)); }"
            + "  .report-table { width: 100%; border-collapse: collapse; margin-bottom: 20px; font-size: 0.9em; }"
            + "  .report-table th { background: var(--lumo-contrast-5pct); text-align: left; padding: 10px; border-bottom: 2px solid var(--lumo-contrast-10pct); }"
            + "  .report-table td { border-bottom: 1px solid var(--lumo-contrast-10pct); padding: 10px; vertical-align: top; }"
            + "  .info-box { background: var(--lumo-contrast-5pct); padding: 15px; border-left: 4px solid var(--lumo-primary-color); margin: 15px 0; font-size: 0.9em; }"
            + "  .advice-box { padding: 15px; border-left: 4px solid; margin: 15px 0; border-radius: 4px; background: var(--lumo-contrast-5pct); }"
            + "  .advice-CRITICAL { border-color: var(--lumo-error-color); }"
            + "  .advice-WARNING { border-color: var(--app-feedback-warning-border, var(--lumo-warning-color-20pct)); }"
            + "  .advice-INFO { border-color: var(--lumo-primary-color); }"
            + "  .text-error { color: var(--lumo-error-text-color); font-weight: bold; }"
            + "  .text-warning { color: var(--app-feedback-warning-text, var(--lumo-warning-text-color)); }"
            + "  .text-success { color: var(--lumo-success-text-color); font-weight: bold; }"
            + "  .text-secondary { font-size: 0.85em; color: var(--lumo-secondary-text-color); }"
            + "  .footer { margin-top: 50px; padding: 20px; border-top: 1px solid var(--lumo-contrast-10pct); font-size: 0.8em; color: var(--lumo-secondary-text-color); font-style: italic; }"
            + "  .action-list { padding-left: 25px; }"
            + "</style>";

    /**
     * Renders the HTML report for the given consulting case snapshot.
     *
     * @param caseSnapshot the consulting case snapshot
     * @return the report HTML, or an error paragraph if no active outcome is available
     */
    public String renderHtml(ConsultingCaseSnapshot caseSnapshot) {
        // This single guard is what lets the render steps below dereference activeOutcome()
        // without checking it again. A missing snapshot and a snapshot without an outcome produce
        // the same error paragraph.
        if (caseSnapshot == null || caseSnapshot.activeOutcome() == null) {
            return "<p class='text-error'>Fehler: Keine Simulationsdaten verfügbar.</p>";
        }

        // May be null. Sections that use it either check it or fall back to other summaries.
        SimulationReportMetrics stats = caseSnapshot.activeOutcome().reportMetrics();

        StringBuilder sb = new StringBuilder();
        sb.append(CSS);
        sb.append("<div class='simulation-report'>");

        // The sections follow the order of these calls. Moving a call moves its section in the
        // report, and it does not change what any other step computes.
        renderHeader(sb, caseSnapshot);
        renderExecutiveSummary(sb, caseSnapshot, stats);
        renderRunMetadata(sb, caseSnapshot);
        renderComplianceNotice(sb);
        renderComplianceSignals(sb);
        renderFireSummary(sb, caseSnapshot);
        renderAggregatedWarnings(sb, caseSnapshot);
        renderJournalWarnings(sb, caseSnapshot);
        renderValidationSummary(sb, caseSnapshot);
        renderSolvencyVerdict(sb, caseSnapshot);
        renderCapitalGap(sb, caseSnapshot, stats);
        renderRiskAnalysis(sb, caseSnapshot);
        renderOpenItems(sb, caseSnapshot);
        renderActionPlan(sb, caseSnapshot);
        renderFooter(sb);

        sb.append("</div>");
        return sb.toString();
    }

    private void renderHeader(StringBuilder sb, ConsultingCaseSnapshot caseSnapshot) {
        // Takes the projection name from the outcome summary first and from the report metrics
        // second. When neither exists, the header shows an empty name after the fixed prefix.
        String projectionName = caseSnapshot.activeOutcome().outcomeSummary() != null
                ? caseSnapshot.activeOutcome().outcomeSummary().projectionName()
                : caseSnapshot.activeOutcome().reportMetrics() != null
                        ? caseSnapshot.activeOutcome().reportMetrics().projectionName()
                        : "";
        // The brand text is looked up through the i18n prefix in planningText, so "report.brand"
        // must exist under that prefix.
        sb.append("<div class='status-tag'>").append(escape(planningText("report.brand"))).append("</div>");
        sb.append("<h2 class='report-header'>Dein Finanzkompass: ").append(escape(projectionName)).append("</h2>");
    }

    private void renderExecutiveSummary(StringBuilder sb, ConsultingCaseSnapshot caseSnapshot,
            SimulationReportMetrics stats) {
        sb.append("<div class='summary-box'>");
        sb.append("<h3 style='margin-top: 0;'>Deine Ausgangslage</h3>");
        // Assumes advisorSnapshot() is present. The summary text goes through planningMessage
        // before it is escaped.
        sb.append("<p>").append(escape(planningMessage(caseSnapshot.advisorSnapshot().executiveSummary()))).append("</p>");

        // Without metrics the whole figures block, including the assumptions line, is left out.
        // The plan status line below is still written.
        if (stats != null) {
            sb.append("<p>");
            sb.append("<strong>Aktuelles Netto-Vermögen:</strong> ").append(formatCurrency(stats.initialAssets(), stats.baseCurrency())).append("<br/>");
            sb.append("<strong>Datenumfang:</strong> ").append(stats.portfolioCount()).append(" Portfolios, ");
            sb.append(stats.incomeSourceCount()).append(" Einkommensquellen, ");
            sb.append(stats.financialGoalCount()).append(" Ziel-Definitionen.<br/>");
            sb.append("<strong>Ruhestandsbedarf:</strong> ").append(formatCurrency(stats.annualRetirementExpenses(), stats.baseCurrency())).append(" p.a. | ");
            sb.append("<strong>Zielvermögen:</strong> ").append(formatCurrency(stats.requiredCapital(), stats.baseCurrency())).append("<br/>");
            sb.append("<strong>Szenario-Modell:</strong> ").append(escape(stats.scenarioName())).append("<br/>");
            sb.append("<strong>Planungshorizont:</strong> ").append(stats.planningHorizonYears()).append(" Jahre | ");
            // Despite the label, safetyMarginYears goes through formatPercentage only to drop
            // trailing zeros, and no percent sign is added. For example, 4.50 prints as "4.5
            // Pufferjahre".
            sb.append("<strong>Konfidenz:</strong> ").append(formatPercentage(stats.safetyMarginYears())).append(" Pufferjahre<br/>");
            if (stats.retirementAssumptions() != null) {
                renderAssumptions(sb, stats.retirementAssumptions(), stats.baseCurrency());
            }
        }

        // The plan status is written on every path, with text from the mapper's formatCaseStatus
        // for the consulting case status.
        sb.append("<strong>").append(escape(planningText("report.plan-status"))).append(":</strong> ")
                .append(formatCaseStatus(caseSnapshot))
                .append("</p></div>");
    }

    private void renderAssumptions(StringBuilder sb, RetirementAssumptions assumptions, String baseCurrency) {
        sb.append("<strong>Annahmen:</strong> ");
        // The monthly health insurance amount is formatted in the report's base currency. The
        // three reserve rates are printed as plain numbers with trailing zeros removed and no
        // percent sign.
        sb.append("Krankenkasse ").append(formatCurrency(assumptions.healthInsuranceMonthlyChf(), baseCurrency)).append("/Mt, ");
        sb.append("Unterhalt ").append(formatPercentage(assumptions.maintenanceReserveRate())).append(", ");
        sb.append("Ersatz ").append(formatPercentage(assumptions.replacementReserveRate())).append(", ");
        sb.append("Hypothekarzins ").append(formatPercentage(assumptions.mortgageInterestReserveRate())).append("<br/>");
    }

    private void renderRunMetadata(StringBuilder sb, ConsultingCaseSnapshot caseSnapshot) {
        // renderHtml already guarantees an outcome, so in practice only missing run metadata skips
        // this box.
        if (caseSnapshot.activeOutcome() == null || caseSnapshot.activeOutcome().runMetadata() == null) {
            return;
        }
        SimulationRunMetadata metadata = caseSnapshot.activeOutcome().runMetadata();
        sb.append("<div class='info-box'>");
        sb.append("<strong>Laufstand:</strong> ").append(escape(metadata.runId())).append("<br/>");
        sb.append("<strong>Engine:</strong> ").append(escape(metadata.engineVersion())).append(" | ");
        sb.append("<strong>Annahmen:</strong> ").append(escape(metadata.assumptionVersion())).append("<br/>");
        // Both timestamps are LocalDate values and are shown as dd.MM.yyyy, or "-" when absent.
        sb.append("<strong>Gestartet:</strong> ").append(formatDate(metadata.startedAt())).append(" | ");
        sb.append("<strong>Abgeschlossen:</strong> ").append(formatDate(metadata.finishedAt())).append(" | ");
        sb.append("<strong>Vergleich:</strong> ").append(escape(metadata.comparisonMode())).append("<br/>");
        // This is the run's own warning count. renderAggregatedWarnings adds the same number into
        // its overall total.
        sb.append("<strong>Warnungen:</strong> ").append(metadata.warningCount());
        sb.append("</div>");
    }

    /**
     * Static text with no case data, so every report carries this notice.
     */
    private void renderComplianceNotice(StringBuilder sb) {
        sb.append("<div class='info-box'>");
        sb.append("<strong>Regulatorischer Hinweis:</strong> ");
        sb.append("Diese Berechnung verwendet für einzelne Bereiche fachliche Näherungen. ");
        sb.append("Insbesondere werden steuerliche Tarife, AHV-/BVG-Detailregeln, MWST-/Stempelabgaben und Fremdwährungskurse nicht als rechtsverbindliche Fachauskunft ausgewiesen. ");
        sb.append("Für Steuererklärung, Lohnabrechnung, MWST-Abrechnung, Revision und statutarische Abschlüsse ist eine manuelle Fachprüfung erforderlich.");
        sb.append("</div>");
    }

    /**
     * Also fixed text. It describes modelling rules in prose and reads no flags from the snapshot.
     */
    private void renderComplianceSignals(StringBuilder sb) {
        sb.append("<div class='info-box'>");
        sb.append("<strong>Fachliche Schutzmechanismen:</strong><br/>");
        sb.append("Verrechnungssteuer wird nur auf ausgewiesene steuerbare Erträge angewendet.<br/>");
        sb.append("3a ohne PK nutzt den parametrisierten Prozentsatz statt einer stillen Konstanten.<br/>");
        sb.append("AHV-Nichterwerbstätige folgen einer amtlich angenäherten Beitragstabelle auf Basis Vermögen plus 20-faches Renteneinkommen.<br/>");
        sb.append("FX bleibt standardmässig eine Planungslogik; amtliche Kurse müssen separat vorgegeben werden.<br/>");
        sb.append("Kapitalbezugs- und Grundstückgewinnsteuern bleiben indikativ, solange keine kantonale Speziallogik hinterlegt ist.<br/>");
        sb.append("AHV/BVG-Schwellen werden aus versionierten regulatorischen Parametern abgeleitet.");
        sb.append("</div>");
    }

    /**
     * Each of the four lines is computed by its own helper, and each helper falls back to a
     * placeholder on missing data, so this box always appears.
     */
    private void renderFireSummary(StringBuilder sb, ConsultingCaseSnapshot caseSnapshot) {
        sb.append("<div class='info-box'>");
        sb.append("<strong>FIRE-Status:</strong> ").append(escape(fireStatus(caseSnapshot))).append("<br/>");
        sb.append("<strong>FIRE-Basis:</strong> ").append(escape(fireBasis(caseSnapshot))).append("<br/>");
        sb.append("<strong>FIRE-Vergleich:</strong> ").append(escape(fireThreshold(caseSnapshot))).append("<br/>");
        sb.append("<strong>FIRE-Anker:</strong> ").append(escape(fireAnchor(caseSnapshot)));
        sb.append("</div>");
    }

    private void renderValidationSummary(StringBuilder sb, ConsultingCaseSnapshot caseSnapshot) {
        // The box is skipped when there is no validation result or its diagnostic list is empty. A
        // non-null diagnostics list is assumed.
        if (caseSnapshot.validationResult() == null || caseSnapshot.validationResult().diagnostics().isEmpty()) {
            return;
        }
        sb.append("<div class='info-box'>");
        sb.append("<strong>Diagnosehinweise:</strong><br/>");
        // Groups are rendered in the order they were first seen in the diagnostics list. No
        // sorting happens here.
        for (ValidationGroup group : aggregateDiagnostics(caseSnapshot.validationResult().diagnostics())) {
            ValidationDiagnostic diagnostic = group.diagnostic();
            // The prefix combines the registry bucket name with the mapper's badge text for the
            // severity, for example "[TAX / Warnung]" when the badge text is "Warnung".
            sb.append(" - [").append(escape(validationBucketLabel(diagnostic))).append(" / ")
                    .append(escape(displayMapper.badgeText(diagnostic.severity()))).append("] ");
            // For a group of three identical diagnostics, formatCountedLabel turns the message key
            // "x" into "x (3x)". The suggested fix gets the same suffix.
            sb.append(escape(formatCountedLabel(diagnostic.messageKey(), group.count())));
            if (diagnostic.suggestedFix() != null && !diagnostic.suggestedFix().isBlank()) {
                sb.append(" -> ").append(escape(formatCountedLabel(diagnostic.suggestedFix(), group.count())));
            }
            if (!group.locations().isEmpty()) {
                // Lists each distinct location once, even when the group count is higher because
                // the same entity and field repeated.
                sb.append(" | ").append(escape("Betroffen: " + String.join(", ", group.locations())));
            }
            if (diagnostic.blocking()) {
                sb.append(" (blockierend)");
            }
            sb.append("<br/>");
        }
        sb.append("</div>");
    }

    /**
     * Sorts by diagnosticRank and then by message key, with null keys last. The result is a new
     * list, so the input is left unchanged.
     */
    private List<ValidationDiagnostic> sortedDiagnostics(List<ValidationDiagnostic> diagnostics) {
        if (diagnostics == null || diagnostics.isEmpty()) {
            return List.of();
        }
        return diagnostics.stream()
                .sorted(Comparator.comparing(this::diagnosticRank)
                        .thenComparing(ValidationDiagnostic::messageKey, Comparator.nullsLast(String::compareTo)))
                .toList();
    }

    /**
     * Merges diagnostics that share message key, suggested fix, severity and blocking flag into
     * one group. A LinkedHashMap keeps the groups in first-seen order.
     */
    private List<ValidationGroup> aggregateDiagnostics(List<ValidationDiagnostic> diagnostics) {
        if (diagnostics == null || diagnostics.isEmpty()) {
            return List.of();
        }
        Map<String, ValidationGroup> grouped = new LinkedHashMap<>();
        for (ValidationDiagnostic diagnostic : diagnostics) {
            // Null entries are skipped, so they neither create nor increase a group.
            if (diagnostic == null) {
                continue;
            }
            // String concatenation turns null parts into "null", so two diagnostics that both lack
            // a fix still share a key. For example, three diagnostics with the same key on
            // Portfolio#1, Portfolio#2 and Portfolio#1 become one group with count 3 and two
            // locations.
            String key = diagnostic.messageKey() + "|" + diagnostic.suggestedFix()
                    + "|" + diagnostic.severity() + "|" + diagnostic.blocking();
            // compute either starts a group with count 1 or replaces it with an incremented copy.
            // ValidationGroup is never changed in place.
            grouped.compute(key, (ignored, existing) -> existing == null
                    ? ValidationGroup.initial(diagnostic, diagnosticLocation(diagnostic))
                    : existing.increment(diagnosticLocation(diagnostic)));
        }
        return new ArrayList<>(grouped.values());
    }

    private String diagnosticLocation(ValidationDiagnostic diagnostic) {
        if (diagnostic == null) {
            return "";
        }
        // Missing parts get placeholders. entityType "Portfolio", id 7 and field
        // "taxApproximation" give "Portfolio#7 [Modellhinweis Steuerlogik]", and all nulls give
        // "Entity#? [-]".
        String entity = diagnostic.entityType() != null ? diagnostic.entityType() : "Entity";
        String id = diagnostic.entityId() != null ? String.valueOf(diagnostic.entityId()) : "?";
        return entity + "#" + id + " [" + diagnosticFieldLabel(diagnostic.field()) + "]";
    }

    /**
     * Only "taxApproximation" gets a display label. Any other non-blank field name is shown
     * unchanged, and null or blank becomes "-".
     */
    private String diagnosticFieldLabel(String field) {
        if (field == null || field.isBlank()) {
            return "-";
        }
        return switch (field) {
            case "taxApproximation" -> "Modellhinweis Steuerlogik";
            default -> field;
        };
    }

    // Lower rank sorts first: timing issues, then blocking/errors, warnings, infos.
    private int diagnosticRank(ValidationDiagnostic diagnostic) {
        if (diagnostic == null) {
            // A null diagnostic sorts after every real one.
            return Integer.MAX_VALUE;
        }
        // Timing is checked before the blocking flag, so a blocking timing diagnostic still gets
        // rank 0.
        if (isTimingDiagnostic(diagnostic)) {
            return 0;
        }
        // A blocking diagnostic ranks with errors even when its severity is WARNING or INFO.
        if (diagnostic.blocking()) {
            return 1;
        }
        // A null severity is ranked as INFO, which is 3.
        return switch (diagnostic.severity() != null ? diagnostic.severity() : ValidationDiagnostic.Severity.INFO) {
            case ERROR -> 1;
            case WARNING -> 2;
            case INFO -> 3;
        };
    }

    private boolean isTimingDiagnostic(ValidationDiagnostic diagnostic) {
        // Null-safe wrapper around the registry, used both for ranking and for the timing count.
        return diagnostic != null && warningRegistry.bucketFor(diagnostic)
                == ConsultingWarningRegistry.Bucket.TIMING;
    }

    private String validationBucketLabel(ValidationDiagnostic diagnostic) {
        if (diagnostic == null) {
            return "GENERAL";
        }
        // Unlike the null case, a real diagnostic is labelled with whatever bucket the registry
        // returns. Its enum name is printed as it is.
        return warningRegistry.bucketFor(diagnostic).name();
    }

    /**
     * Counts come from three sources: validation diagnostics, blocking data gaps and the run
     * metadata warning count. The bucket counters cover only validation diagnostics.
     */
    private void renderAggregatedWarnings(StringBuilder sb, ConsultingCaseSnapshot caseSnapshot) {
        int warningCount = 0;
        int blockingCount = 0;
        int infoCount = 0;
        int timingCount = 0;
        int taxCount = 0;
        int projectionCount = 0;
        int journalCount = 0;
        int generalCount = 0;
        if (caseSnapshot.validationResult() != null) {
            // Every diagnostic counts toward the total, whatever its severity or bucket.
            warningCount += caseSnapshot.validationResult().diagnostics().size();
            // The blocking number comes from the result's separate blockingDiagnostics() list, not
            // from filtering diagnostics() here.
            blockingCount += caseSnapshot.validationResult().blockingDiagnostics().size();
            infoCount += (int) caseSnapshot.validationResult().diagnostics().stream()
                    .filter(diagnostic -> diagnostic.severity() == ValidationDiagnostic.Severity.INFO)
                    .count();
            timingCount += (int) caseSnapshot.validationResult().diagnostics().stream()
                    .filter(this::isTimingDiagnostic)
                    .count();
            taxCount += (int) caseSnapshot.validationResult().diagnostics().stream()
                    .filter(d -> warningRegistry.bucketFor(d) == ConsultingWarningRegistry.Bucket.TAX)
                    .count();
            projectionCount += (int) caseSnapshot.validationResult().diagnostics().stream()
                    .filter(d -> warningRegistry.bucketFor(d) == ConsultingWarningRegistry.Bucket.PROJECTION)
                    .count();
            generalCount += (int) caseSnapshot.validationResult().diagnostics().stream()
                    .filter(d -> warningRegistry.bucketFor(d) == ConsultingWarningRegistry.Bucket.GENERAL)
                    .count();
        }
        if (caseSnapshot.dataGaps() != null) {
            // Only blocking data gaps add to the total, matching the gaps that renderOpenItems
            // shows.
            warningCount += (int) caseSnapshot.dataGaps().stream().filter(DataGap::blocking).count();
        }
        if (caseSnapshot.activeOutcome() != null && caseSnapshot.activeOutcome().runMetadata() != null) {
            warningCount += caseSnapshot.activeOutcome().runMetadata().warningCount();
        }
        // The journal count is computed from the same list that renderJournalWarnings prints, so
        // it is at most 8. It is shown but is not added to warningCount.
        journalCount += extractJournalWarnings(caseSnapshot).size();
        // When validation, data gaps and run metadata together report nothing, the box is left
        // out, whatever the journal count is.
        if (warningCount <= 0) {
            return;
        }
        sb.append("<div class='info-box'>");
        sb.append("<strong>Gesamtwarnungen:</strong> ").append(warningCount).append("<br/>");
        sb.append("<strong>Blockierend:</strong> ").append(blockingCount).append(" | ");
        // Hints are the total minus blocking and info items, floored at zero. For example, 5
        // diagnostics with 1 blocking and 2 INFO, plus 1 blocking gap and 2 run warnings, give a
        // total of 8 and 8 - 1 - 2 = 5 hints.
        sb.append("<strong>Hinweise:</strong> ").append(Math.max(0, warningCount - blockingCount - infoCount)).append(" | ");
        sb.append("<strong>Infos:</strong> ").append(infoCount).append("<br/>");
        sb.append("<strong>Timing:</strong> ").append(timingCount).append(" | ");
        sb.append("<strong>Tax:</strong> ").append(taxCount).append(" | ");
        sb.append("<strong>Projection:</strong> ").append(projectionCount).append(" | ");
        sb.append("<strong>Journal:</strong> ").append(journalCount).append(" | ");
        sb.append("<strong>General:</strong> ").append(generalCount).append("<br/>");
        sb.append("Die folgenden Bereiche enthalten fachliche oder technische Warnungen, priorisiert nach Relevanz:");
        sb.append("</div>");
    }

    private void renderJournalWarnings(StringBuilder sb, ConsultingCaseSnapshot caseSnapshot) {
        // The list is already sorted and limited to 8 before grouping, so the counts here only
        // reflect those 8 entries.
        List<SimulationJournalEntry> warnings = extractJournalWarnings(caseSnapshot);
        if (warnings.isEmpty()) {
            return;
        }
        sb.append("<div class='info-box'>");
        sb.append("<strong>Operative Journal-Warnungen:</strong><br/>");
        for (JournalGroup group : aggregateJournalWarnings(warnings)) {
            SimulationJournalEntry entry = group.entry();
            // The category label comes from the registry, and a repeated message or reasoning gets
            // an "(Nx)" suffix.
            sb.append(" - [").append(escape(journalCategoryLabel(entry.category()))).append("] ");
            sb.append(escape(formatCountedLabel(entry.messageKey(), group.count())));
            if (entry.logicReasoning() != null && !entry.logicReasoning().isBlank()) {
                sb.append(" -> ").append(escape(formatCountedLabel(entry.logicReasoning(), group.count())));
            }
            sb.append("<br/>");
        }
        sb.append("</div>");
    }

    private List<SimulationJournalEntry> extractJournalWarnings(ConsultingCaseSnapshot caseSnapshot) {
        // Any missing level down to the simulation result yields an empty list, which hides the
        // journal box and sets the journal count to 0.
        if (caseSnapshot == null || caseSnapshot.activeOutcome() == null
                || caseSnapshot.activeOutcome().simulationResult() == null) {
            return List.of();
        }
        List<SimulationJournalEntry> warnings = new ArrayList<>();
        // getSnapshots() is iterated directly, so it must not be null. Null snapshots and
        // snapshots without journal entries are skipped.
        for (SimulationSnapshot snapshot : caseSnapshot.activeOutcome().simulationResult().getSnapshots()) {
            if (snapshot == null || snapshot.getJournalEntries() == null) {
                continue;
            }
            for (SimulationJournalEntry entry : snapshot.getJournalEntries()) {
                // The registry alone decides which entries count as warnings. No category filter
                // is applied here.
                if (warningRegistry.isJournalWarning(entry)) {
                    warnings.add(entry);
                }
            }
        }
        // Sorted by category in enum order, with nulls last, and then by message key. limit(8) is
        // applied after the sort, so entries from later categories are the first to be dropped.
        return warnings.stream()
                .sorted(Comparator.comparing(SimulationJournalEntry::category, Comparator.nullsLast(Comparator.naturalOrder()))
                        .thenComparing(SimulationJournalEntry::messageKey, Comparator.nullsLast(String::compareTo)))
                .limit(8)
                .toList();
    }

    /**
     * Groups by message key, reasoning and category. The LinkedHashMap keeps the sorted order
     * coming from extractJournalWarnings.
     */
    private List<JournalGroup> aggregateJournalWarnings(List<SimulationJournalEntry> warnings) {
        if (warnings == null || warnings.isEmpty()) {
            return List.of();
        }
        Map<String, JournalGroup> grouped = new LinkedHashMap<>();
        for (SimulationJournalEntry entry : warnings) {
            if (entry == null) {
                continue;
            }
            // A null reasoning becomes "null" in the key, so entries that lack reasoning group
            // together.
            String key = entry.messageKey() + "|" + entry.logicReasoning() + "|" + entry.category();
            grouped.compute(key, (ignored, existing) -> existing == null
                    ? new JournalGroup(entry, 1)
                    : existing.increment());
        }
        return new ArrayList<>(grouped.values());
    }

    private String journalCategoryLabel(JournalCategory category) {
        return warningRegistry.labelFor(category);
    }

    private String fireStatus(ConsultingCaseSnapshot caseSnapshot) {
        // FIRE status needs the liquidity summary for its depletion flag. Without it the result
        // cannot be judged.
        if (caseSnapshot == null || caseSnapshot.activeOutcome() == null
                || caseSnapshot.activeOutcome().liquiditySummary() == null) {
            return "nicht belastbar";
        }
        SimulationReportMetrics stats = caseSnapshot.activeOutcome().reportMetrics();
        // A required capital of zero or less cannot serve as a target, so it counts as not
        // judgeable instead of as already reached.
        if (stats == null || stats.requiredCapital() == null || stats.requiredCapital().signum() <= 0
                || stats.endNetWorth() == null) {
            return "nicht belastbar";
        }
        // "erreicht" needs both conditions: capital never depleted, and end net worth at or above
        // the target. For example, 1.2M against 1.0M with no depletion is reached, while the same
        // figures with depletion are not.
        return !caseSnapshot.activeOutcome().liquiditySummary().capitalDepleted()
                && stats.endNetWorth().compareTo(stats.requiredCapital()) >= 0
                ? "erreicht"
                : "nicht erreicht";
    }

    private String fireBasis(ConsultingCaseSnapshot caseSnapshot) {
        if (caseSnapshot == null || caseSnapshot.activeOutcome() == null
                || caseSnapshot.activeOutcome().reportMetrics() == null) {
            return "-";
        }
        SimulationReportMetrics stats = caseSnapshot.activeOutcome().reportMetrics();
        BigDecimal targetCapital = stats.requiredCapital();
        BigDecimal annualExpenses = stats.annualRetirementExpenses();
        BigDecimal swr = stats.currentWithdrawalRate();
        // Only the target must be positive. A missing expense amount or withdrawal rate still
        // prints, as "0.00" with the currency or as "0.0".
        if (targetCapital == null || targetCapital.signum() <= 0) {
            return "-";
        }
        return "Zielvermögen " + formatCurrency(targetCapital, stats.baseCurrency())
                + " | Bedarf " + formatCurrency(annualExpenses, stats.baseCurrency()) + " p.a."
                + " | SWR " + formatPercentage(swr);
    }

    private String fireThreshold(ConsultingCaseSnapshot caseSnapshot) {
        if (caseSnapshot == null || caseSnapshot.activeOutcome() == null
                || caseSnapshot.activeOutcome().reportMetrics() == null) {
            return "-";
        }
        SimulationReportMetrics stats = caseSnapshot.activeOutcome().reportMetrics();
        // Shows end net worth against required capital with no positivity check, so a missing
        // value prints as "0.00" with the currency.
        return formatCurrency(stats.endNetWorth(), stats.baseCurrency()) + " / "
                + formatCurrency(stats.requiredCapital(), stats.baseCurrency());
    }

    private String fireAnchor(ConsultingCaseSnapshot caseSnapshot) {
        if (caseSnapshot == null || caseSnapshot.activeOutcome() == null
                || caseSnapshot.activeOutcome().reportMetrics() == null) {
            return "-";
        }
        SimulationReportMetrics stats = caseSnapshot.activeOutcome().reportMetrics();
        // The same positivity test as fireBasis decides the label, so the anchor and the basis
        // line always agree on whether a target exists.
        return stats.requiredCapital() != null && stats.requiredCapital().signum() > 0
                ? "Haushalts-/SWR-Anker"
                : "keine belastbare Basis";
    }

    /**
     * An immutable group. count counts every merged diagnostic, while locations keeps only
     * distinct, non-blank location strings in first-seen order.
     */
    private record ValidationGroup(ValidationDiagnostic diagnostic, int count, List<String> locations) {
        static ValidationGroup initial(ValidationDiagnostic diagnostic, String location) {
            List<String> values = new ArrayList<>();
            // Blank locations are not recorded, but the group still counts the diagnostic.
            if (location != null && !location.isBlank()) {
                values.add(location);
            }
            return new ValidationGroup(diagnostic, 1, values);
        }

        ValidationGroup increment(String location) {
            // Copies the list before adding to it, so the earlier group instance stays unchanged.
            // A location already present raises the count without adding a duplicate.
            List<String> values = new ArrayList<>(locations);
            if (location != null && !location.isBlank() && !values.contains(location)) {
                values.add(location);
            }
            return new ValidationGroup(diagnostic, count + 1, values);
        }
    }

    /**
     * Counts merged journal entries and keeps the first entry as the group's representative.
     */
    private record JournalGroup(SimulationJournalEntry entry, int count) {
        JournalGroup increment() {
            return new JournalGroup(entry, count + 1);
        }
    }

    private String formatCountedLabel(String value, int count) {
        if (value == null) {
            return "";
        }
        // A suffix is added only for repeats. Count 1 leaves the text unchanged, and count 4 adds
        // " (4x)".
        return count > 1 ? value + " (" + count + "x)" : value;
    }

    private void renderSolvencyVerdict(StringBuilder sb, ConsultingCaseSnapshot caseSnapshot) {
        // The verdict box is left out when the outcome has no summary. activeOutcome() itself is
        // guaranteed by renderHtml.
        if (caseSnapshot.activeOutcome().outcomeSummary() == null) {
            return;
        }
        boolean success = caseSnapshot.activeOutcome().outcomeSummary().successful();
        // Without a liquidity summary the margin stays null, and a successful plan then keeps the
        // plain success style.
        BigDecimal safetyMarginYears = caseSnapshot.activeOutcome().liquiditySummary() != null
                ? caseSnapshot.activeOutcome().liquiditySummary().safetyMarginYears()
                : null;
        
        String verdictClass = success ? "verdict-success" : "verdict-error";
        // compareTo ignores scale, so 3.00 is not below 3.0 and keeps the success style, while 2.5
        // switches to the warning style. A failed plan stays in the error style whatever its
        // margin.
        if (success && safetyMarginYears != null && safetyMarginYears.compareTo(new BigDecimal("3.0")) < 0) {
            verdictClass = "verdict-warning";
        }

        sb.append("<div class='verdict-box ").append(verdictClass).append("'>");
        sb.append("<h3 style='margin-top: 0;'>Analyse der Machbarkeit</h3>");
        
        if (!success) {
            sb.append("<p class='text-error'>HANDLUNGSBEDARF ERKANNT.</p>");
            if (caseSnapshot.activeOutcome().riskSummary() != null) {
                // Prints failureAge() as it stands, and only when a risk summary exists. Otherwise
                // only the alarm line appears.
                sb.append("<p>Deine Liquidität wird voraussichtlich im <strong>Alter von ").append(caseSnapshot.activeOutcome().riskSummary().failureAge())
                        .append(" Jahren</strong> knapp. Ab diesem Zeitpunkt sollten wir Anpassungen bei den Ausgaben oder der Anlagestrategie prüfen, um deinen Lebensstandard zu sichern.</p>");
            }
        } else {
            sb.append("<p><strong>STATUS: AUF KURS.</strong> Dein Kapital deckt deine geplanten Bedürfnisse vollständig ab.</p>");
            if (safetyMarginYears != null && safetyMarginYears.compareTo(new BigDecimal("3.0")) < 0) {
                sb.append("<p class='text-warning'><strong>HINWEIS:</strong> Dein finanzieller Puffer am Ende der Planungsphase beträgt <strong>")
                        .append(safetyMarginYears).append(" Jahre</strong>. Wir empfehlen, die Marktentwicklung regelmäßig mit uns zu überprüfen.</p>");
            } else {
                // A missing margin on a successful plan is shown as 0. The number is printed as
                // BigDecimal text, without the trailing-zero stripping used elsewhere.
                sb.append("<p>Du verfügst über eine solide Sicherheitsmarge von <strong>")
                        .append(safetyMarginYears != null ? safetyMarginYears : BigDecimal.ZERO).append(" Jahren</strong> (Restvermögen / Jahresausgaben).</p>");
            }
        }
        sb.append("</div>");
    }

    private void renderCapitalGap(StringBuilder sb, ConsultingCaseSnapshot caseSnapshot, SimulationReportMetrics stats) {
        // The heading is written before the check, so it appears even when the liquidity figures
        // below are skipped.
        sb.append("<h4>Deine Ruhestands-Ziele</h4>");
        if (caseSnapshot.activeOutcome().liquiditySummary() == null) {
            return;
        }
        // Falls back to an empty currency string when metrics or their currency are missing.
        String baseCurrency = stats != null && stats.baseCurrency() != null ? stats.baseCurrency() : "";
        sb.append("<p>Geplanter Bedarf im Ruhestand: <strong>")
                .append(formatCurrency(caseSnapshot.activeOutcome().liquiditySummary().annualRetirementExpenses(), baseCurrency))
                .append(" p.a. (Netto)</strong></p>");
        sb.append("<p>Erforderliches Zielvermögen zur Deckung: <strong>")
                .append(formatCurrency(caseSnapshot.activeOutcome().liquiditySummary().requiredCapital(), baseCurrency))
                .append("</strong></p>");
        sb.append("<div class='info-box'>");
        // The label comes from i18n, and the explanatory sentence after it is fixed German text.
        sb.append("<strong>").append(escape(planningText("report.tax-note"))).append(":</strong> Beachte, dass beim Kapitalbezug (z.B. aus der Pensionskasse oder Säule 3a) "
                + "einmalig Kapitalbezugssteuern anfallen. Diese sind in unserer Simulation bereits einkalkuliert.");
        sb.append("</div>");
    }

    private void renderRiskAnalysis(StringBuilder sb, ConsultingCaseSnapshot caseSnapshot) {
        // As with the capital section, the heading is written before the risk summary is checked.
        sb.append("<h4>Der Effekt der Inflation (Kaufkraftverlust)</h4>");
        if (caseSnapshot.activeOutcome().riskSummary() == null || caseSnapshot.activeOutcome().riskSummary().globalInflationRate() == null) {
            return;
        }
        // stripTrailingZeros keeps the rate compact, so 2.50 prints as "2.5%".
        sb.append("<p>Bei einer angenommenen Teuerung von <strong>")
                .append(caseSnapshot.activeOutcome().riskSummary().globalInflationRate().stripTrailingZeros().toPlainString())
                .append("%</strong> ");
        sb.append("über deinen Planungshorizont von ")
                .append(caseSnapshot.activeOutcome().riskSummary().planningHorizonYears())
                .append(" Jahren verliert nicht-investiertes Kapital an Wert.</p>");
        
        if (caseSnapshot.activeOutcome().riskSummary().unlinkedPurchasingPowerLoss() != null) {
            // The loss value is appended as BigDecimal text, with a percent sign and no
            // trailing-zero stripping.
            sb.append("<div class='info-box'><strong>Erkenntnis:</strong> Barvermögen und Kontoguthaben verlieren voraussichtlich ca. <strong>")
                    .append(caseSnapshot.activeOutcome().riskSummary().unlinkedPurchasingPowerLoss()).append("%</strong> an realer Kaufkraft. "
                    + "Wir empfehlen eine Prüfung deiner Anlagequote.</div>");
        }
    }

    private void renderOpenItems(StringBuilder sb, ConsultingCaseSnapshot caseSnapshot) {
        // Both lists must be non-null here. A non-blocking gap still counts toward this emptiness
        // check, but only blocking gaps get a box below.
        if (caseSnapshot.dataGaps().isEmpty() && caseSnapshot.caseTasks().isEmpty()) {
            return;
        }
        sb.append("<h4>Offene Aufgaben und Datenlücken</h4>");
        // Shows at most the first 5 tasks in their given order. The box style comes from the
        // mapper's CSS suffix for the task priority.
        for (CaseTask task : caseSnapshot.caseTasks().stream().limit(5).toList()) {
            sb.append("<div class='advice-box advice-").append(displayMapper.badgeCssClass(task.priority())).append("'>");
            sb.append("<strong style='display:block; margin-bottom: 5px;'>").append(escape(task.title())).append("</strong>");
            // Description and suggested action go through planningMessage before escaping, like
            // the executive summary.
            sb.append("<p style='margin: 0 0 10px 0; font-size: 0.9em; color: var(--lumo-secondary-text-color);'>").append(escape(planningMessage(task.description()))).append("</p>");
            sb.append("<p style='margin: 0;'><em>Nächster Schritt:</em> ").append(escape(planningMessage(task.suggestedAction()))).append("</p>");
            sb.append("</div>");
        }
        // Shows up to 3 blocking gaps. Their message key and fix are escaped and printed as
        // stored, without a translation lookup.
        for (DataGap dataGap : caseSnapshot.dataGaps().stream().filter(DataGap::blocking).limit(3).toList()) {
            sb.append("<div class='advice-box advice-").append(displayMapper.badgeCssClass(dataGap)).append("'>");
            sb.append("<strong style='display:block; margin-bottom: 5px;'>Datenlücke</strong>");
            sb.append("<p style='margin: 0 0 10px 0; font-size: 0.9em; color: var(--lumo-secondary-text-color);'>").append(escape(dataGap.messageKey())).append("</p>");
            sb.append("<p style='margin: 0;'><em>Zu ergänzen:</em> ").append(escape(dataGap.suggestedFix())).append("</p>");
            sb.append("</div>");
        }
    }

    private void renderActionPlan(StringBuilder sb, ConsultingCaseSnapshot caseSnapshot) {
        // The section is left out when there is no recommendation container or its list is empty.
        if (caseSnapshot.activeOutcome().recommendations() == null
                || caseSnapshot.activeOutcome().recommendations().recommendations().isEmpty()) {
            return;
        }
        sb.append("<h4>Empfohlene nächste Schritte</h4>");
        // Every recommendation is rendered, in list order, with no cap like the one on tasks and
        // gaps.
        for (ConsultingRecommendation recommendation : caseSnapshot.activeOutcome().recommendations().recommendations()) {
            sb.append("<div class='advice-box advice-").append(displayMapper.badgeCssClass(recommendation.severity())).append("'>");
            sb.append("<strong style='display:block; margin-bottom: 5px;'>").append(escape(recommendation.title())).append("</strong>");
            sb.append("<p style='margin: 0 0 10px 0; font-size: 0.9em; color: var(--lumo-secondary-text-color);'>").append(escape(recommendation.observation())).append("</p>");
            sb.append("<p style='margin: 0;'><em>Empfehlung:</em> ").append(escape(recommendation.recommendation())).append("</p>");
            sb.append("<p style='margin: 10px 0 0 0; font-size: 0.9em; color: var(--lumo-secondary-text-color);'><em>Begründung:</em> ").append(escape(recommendation.rationale())).append("</p>");
            sb.append("<p style='margin: 5px 0 0 0; font-size: 0.9em;'><em>Erwartete Wirkung:</em> ").append(escape(recommendation.expectedImpact())).append("</p>");
            sb.append("</div>");
        }
    }

    private void renderFooter(StringBuilder sb) {
        sb.append("<div class='footer'>");
        // The footer text is the i18n value for "report.footer", escaped.
        sb.append(escape(planningText("report.footer")));
        sb.append("</div>");
    }

    private void renderTable(StringBuilder sb, String title, List<String> headers, List<List<String>> rows) {
        // With no rows, nothing is written, not even the title.
        if (rows.isEmpty())
            return;
        if (title != null) {
            sb.append("<p style='margin-bottom: 5px;'><strong>").append(escape(title)).append(":</strong></p>");
        }
        sb.append("<table class='report-table'><thead><tr>");
        for (String h : headers)
            sb.append("<th>").append(h).append("</th>");
        sb.append("</tr></thead><tbody>");
        for (List<String> row : rows) {
            sb.append("<tr>");
            for (String cell : row)
                sb.append("<td>").append(cell).append("</td>");
            sb.append("</tr>");
        }
        sb.append("</tbody></table>");
    }

    private String formatCurrency(BigDecimal amount, String currency) {
        // A missing amount still shows the currency, for example "0.00 CHF". A non-null amount is
        // formatted by FormatUtil, and the escaped currency is appended after a space.
        if (amount == null)
            return "0.00 " + escape(currency);
        return FormatUtil.formatCurrency(amount) + " " + escape(currency);
    }

    private String formatPercentage(BigDecimal value) {
        // Null prints "0.0". toPlainString prevents exponent notation after stripping, so 100
        // prints as "100" and not "1E+2".
        if (value == null)
            return "0.0";
        return value.stripTrailingZeros().toPlainString();
    }

    private String formatDate(LocalDate date) {
        if (date == null) {
            return "-";
        }
        // Day and month are zero-padded, with a four-digit year.
        return date.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
    }

    private String planningText(String key) {
        // A new Span and builder are created on every call. The key is resolved under the
        // "consulting.cockpit.view." prefix, so "report.footer" is looked up in that namespace.
        return new I18nBuilder(new Span(), "consulting.cockpit.view.").key(key).get();
    }

    private String planningMessage(String value) {
        // Passes the value as a literal with an empty prefix, for stored texts that are not lookup
        // keys.
        return new I18nBuilder(new Span(), "").literal(value).get();
    }

    private String formatCaseStatus(ConsultingCaseSnapshot caseSnapshot) {
        // Requires consultingCase() to be present, and the status text is produced entirely by the
        // display mapper.
        return displayMapper.formatCaseStatus(caseSnapshot.consultingCase().status());
    }

    /**
     * Single quotes are escaped as well because every attribute this renderer writes uses single
     * quotes.
     */
    private String escape(String input) {
        if (input == null)
            return "";
        // Ampersands are replaced first so the entities added by later replacements are not
        // escaped again. For example, "<" becomes "&lt;" and stays that way instead of turning
        // into "&amp;lt;". A null input renders as nothing.
        return input
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#x27;")
                .replace("/", "&#x2F;");
    }
}
