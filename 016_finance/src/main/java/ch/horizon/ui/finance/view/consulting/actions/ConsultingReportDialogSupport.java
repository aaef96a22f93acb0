/*
 * Builds the HTML report for a consulting case and opens it in a dialog. Handler.open reads the
 * current selection, reloads its details and checks that a snapshot with an active outcome exists.
 * It then updates the selection, renders the freshness notice, the variant text and the snapshot
 * as one HTML string, and passes it to the opener. dialogOpener adapts that opener to a
 * SimulationReportDialog with a localized title.
 */
package ch.horizon.ui.finance.view.consulting.actions;

import ch.horizon.finance.dto.consulting.ConsultingCaseSnapshot;
import ch.horizon.ui.finance.dialog.simulation.SimulationReportDialog;
import ch.horizon.ui.finance.service.consulting.ConsultingCockpitCase;
import ch.horizon.ui.finance.service.consulting.ConsultingSimulationFreshnessFormatter;

import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Opens and builds the consulting report dialog.
 */
public final class ConsultingReportDialogSupport {

    private ConsultingReportDialogSupport() {
    }

    /**
     * Packs the nine dependencies into one Bindings record for Handler.
     */
    public static Bindings bindings(Supplier<ConsultingCockpitCase> selectedCase, Function<ConsultingCockpitCase, ConsultingCockpitCase> detailsLoader, Consumer<ConsultingCockpitCase> updateSelectedCase, Runnable showUnavailable, Supplier<Locale> locale, Function<String, String> simulationMessageResolver, Function<String, String> text, Function<ConsultingCaseSnapshot, String> snapshotRenderer, Consumer<String> openReport) {
        return new Bindings(selectedCase, detailsLoader, updateSelectedCase, showUnavailable, locale, simulationMessageResolver, text, snapshotRenderer, openReport);
    }

    public static Handler handler(Bindings bindings) {
        return new Handler(bindings);
    }

    /**
     * Uses openDialog as the default way to display the report.
     */
    public static Consumer<String> dialogOpener(Function<String, String> text) {
        return dialogOpener(text, ConsultingReportDialogSupport::openDialog);
    }

    /**
     * Resolves the title key on each call, so the title follows the current text source.
     */
    public static Consumer<String> dialogOpener(Function<String, String> text, BiConsumer<String, String> openDialog) {
        return reportHtml -> openDialog.accept(text.apply("report.dialog.title"), reportHtml);
    }

    /**
     * Creates and opens a new dialog on each call.
     */
    public static void openDialog(String title, String reportHtml) {
        new SimulationReportDialog(title, reportHtml).open();
    }

    /**
     * A report needs a case with a snapshot that has an active outcome.
     */
    public static boolean canOpenReport(ConsultingCockpitCase item) {
        return item != null && item.snapshot() != null && item.snapshot().activeOutcome() != null;
    }

    /**
     * The check runs on the reloaded case, not on the passed one. The selection is updated only
     * when a report can be shown; otherwise showUnavailable runs and no HTML is rendered.
     */
    public static void openReport(ConsultingCockpitCase selectedCase, Function<ConsultingCockpitCase, ConsultingCockpitCase> detailsLoader, Consumer<ConsultingCockpitCase> updateSelectedCase, Runnable showUnavailable, Function<ConsultingCockpitCase, String> reportHtml, Consumer<String> openReport) {
        ConsultingCockpitCase detailedCase = detailsLoader.apply(selectedCase);
        if (!canOpenReport(detailedCase)) {
            showUnavailable.run();
            return;
        }
        updateSelectedCase.accept(detailedCase);
        openReport.accept(reportHtml.apply(detailedCase));
    }

    /**
     * The freshness notice is left out for cases with a demo result; for a null case it is still
     * requested, and the snapshot renderer receives null. The parts are joined as notice, variant
     * text and snapshot.
     */
    public static String reportHtml(ConsultingCockpitCase item, Locale locale, Function<String, String> simulationMessageResolver, Function<String, String> text, Function<ConsultingCaseSnapshot, String> snapshotRenderer) {
        String freshnessHtml = item != null && item.hasDemoResult() ? "" : ConsultingSimulationFreshnessFormatter.noticeHtml(
                ConsultingSimulationFreshnessFormatter.fromCase(item),
                locale,
                simulationMessageResolver
        );
        String variantHtml = ConsultingProposalVariantText.reportHtml(item, text);
        String snapshotHtml = snapshotRenderer.apply(item != null ? item.snapshot() : null);
        return freshnessHtml + variantHtml + snapshotHtml;
    }

    /**
     * Binds report actions to consulting Overview dependencies.
     *
     * @param selectedCase returns the currently selected consulting case
     * @param detailsLoader loads persisted case details
     * @param updateSelectedCase updates the current selection with loaded details
     * @param showUnavailable shows an unavailable-report feedback
     * @param locale returns the active locale
     * @param simulationMessageResolver resolves simulation message keys
     * @param text resolves generic UI texts
     * @param snapshotRenderer renders the case snapshot HTML
     * @param openReport shows the rendered HTML
     */
    public record Bindings(Supplier<ConsultingCockpitCase> selectedCase, Function<ConsultingCockpitCase, ConsultingCockpitCase> detailsLoader, Consumer<ConsultingCockpitCase> updateSelectedCase, Runnable showUnavailable, Supplier<Locale> locale, Function<String, String> simulationMessageResolver, Function<String, String> text, Function<ConsultingCaseSnapshot, String> snapshotRenderer, Consumer<String> openReport) {
    }

    /**
     * Turns a Bindings record into a single open action.
     */
    public static final class Handler {
        private final Bindings bindings;

        private Handler(Bindings bindings) {
            this.bindings = bindings;
        }

        /**
         * The selection and the locale are read on each call, so the report uses their current
         * values. The HTML function runs only after the loaded case passes canOpenReport.
         */
        public void open() {
            openReport(
                    bindings.selectedCase().get(),
                    bindings.detailsLoader(),
                    bindings.updateSelectedCase(),
                    bindings.showUnavailable(),
                    item -> reportHtml(item,
                            bindings.locale().get(),
                            bindings.simulationMessageResolver(),
                            bindings.text(),
                            bindings.snapshotRenderer()),
                    bindings.openReport()
            );
        }
    }
}
