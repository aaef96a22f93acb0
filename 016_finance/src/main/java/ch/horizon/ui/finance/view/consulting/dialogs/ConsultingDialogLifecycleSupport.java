/*
 * Holds the steps consulting dialogs run around a save or delete: checking that a case has an
 * active projection, loading full case details, focusing a field to correct, and after a save
 * refreshing the case list, reselecting the saved case and showing a success message. The
 * cockpit's state is reached only through the callbacks passed in (refresh, current case list,
 * select, notify), so these helpers own no state. Completion stores those callbacks once and
 * offers the same steps with only the dialog, case and notification key as arguments. The order
 * refresh, then select, then notify is kept in every save path.
 */
package ch.horizon.ui.finance.view.consulting.dialogs;

import ch.horizon.ui.finance.service.consulting.ConsultingCockpitCase;
import ch.horizon.ui.util.I18nBuilder;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.Focusable;
import com.vaadin.flow.component.HasHelper;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public final class ConsultingDialogLifecycleSupport {

    private ConsultingDialogLifecycleSupport() {
    }

    /**
     * Adds the shared-master-data note above every existing field, since addComponentAsFirst puts
     * it at index 0.
     */
    public static void showSharedDataScope(VerticalLayout form, Function<String, String> text) {
        Paragraph scope = new Paragraph(text.apply("planning.shared-master-data"));
        scope.addClassName("flow-workbench-section-copy");
        form.addComponentAsFirst(scope);
    }

    /**
     * Captures the cockpit callbacks once so dialogs can run the save steps without repeating
     * them.
     */
    public static Completion completion(
            Runnable refreshCases,
            Supplier<List<ConsultingCockpitCase>> cases,
            Consumer<ConsultingCockpitCase> selectCase,
            Consumer<String> showSuccess,
            Runnable showMissingProjectionError) {
        return new Completion(refreshCases, cases, selectCase, showSuccess, showMissingProjectionError);
    }

    public static Runnable deleteSuccess(Runnable refreshCases, Consumer<String> showSuccess) {
        return () -> completeDeleteSuccess(refreshCases, showSuccess);
    }

    /**
     * Focuses the field named by focusField, or fallback when that name is null or not in the map;
     * only a matched field gets the correction highlight and helper text, never the fallback.
     */
    public static void focusField(
            String focusField,
            Component fallback,
            Map<String, ? extends Component> fields) {
        Component target = focusField != null ? fields.get(focusField) : null;
        Component effectiveTarget = target != null ? target : fallback;
        if (effectiveTarget != null) {
            if (target != null) {
                target.addClassName("consulting-correction-target");
                if (target instanceof HasHelper helper) {
                    // The helper text key is "multiplier" for either tax multiplier field,
                    // "location" for "zipCode" and "generic" otherwise; for "zipCode" the text
                    // comes from "consulting.cockpit.view.correction.focus.location".
                    String key = "taxMultiplierCanton".equals(focusField)
                            || "taxMultiplierMunicipality".equals(focusField)
                                    ? "multiplier"
                                    : "zipCode".equals(focusField) ? "location" : "generic";
                    helper.setHelperText(
                            new I18nBuilder(target, "consulting.cockpit.view.correction.focus.").key(key).get());
                }
            }
            // Focus is attempted only on components that implement Focusable; any other target is
            // just highlighted.
            if (effectiveTarget instanceof Focusable<?> focusable) {
                focusable.focus();
            }
        }
    }

    /**
     * Returns true only when the case exists and has an active projection id; otherwise the error
     * callback runs and the caller must stop.
     */
    public static boolean requireActiveProjection(ConsultingCockpitCase consultingCase, Runnable showMissingProjectionError) {
        if (consultingCase != null && consultingCase.activeProjectionId() != null) {
            return true;
        }
        showMissingProjectionError.run();
        return false;
    }

    /**
     * Loads full details only for a case that has a plan id but no snapshot yet; null cases, cases
     * with a snapshot and cases without a plan id are returned unchanged with no load.
     */
    public static ConsultingCockpitCase loadCaseDetails(
            ConsultingCockpitCase consultingCase,
            Function<Long, ConsultingCockpitCase> detailsLoader,
            Supplier<List<ConsultingCockpitCase>> cases,
            Consumer<List<ConsultingCockpitCase>> updateCases,
            Runnable refreshCaseGrid,
            Consumer<ConsultingCockpitCase> selectCase) {
        if (consultingCase == null || consultingCase.snapshot() != null || consultingCase.financialPlanId() == null) {
            return consultingCase;
        }

        ConsultingCockpitCase detailedCase = detailsLoader.apply(consultingCase.financialPlanId());
        // Replaces every list entry with the same plan id by the detailed case and keeps the rest
        // and their order, so the grid shows the loaded version in place.
        updateCases.accept(cases.get().stream()
                .map(item -> detailedCase.financialPlanId().equals(item.financialPlanId()) ? detailedCase : item)
                .toList());
        // The grid is refreshed after the list is replaced so the selection that follows finds the
        // new row.
        refreshCaseGrid.run();
        selectCase.accept(detailedCase);
        return detailedCase;
    }

    public static void completeDialogSave(
            Dialog dialog,
            ConsultingCockpitCase savedCase,
            Runnable refreshCases,
            Consumer<ConsultingCockpitCase> selectSavedCase,
            Runnable showSuccess) {
        // The dialog closes before the refresh and selection, so the success message shows with
        // the dialog already gone.
        dialog.close();
        completeCaseUpdate(savedCase, refreshCases, selectSavedCase, showSuccess);
    }

    public static boolean completeOptionalDialogSave(
            Dialog dialog,
            ConsultingCockpitCase savedCase,
            Runnable refreshCases,
            Consumer<ConsultingCockpitCase> selectSavedCase,
            Runnable showSuccess) {
        // A null result means the save produced no case: the dialog stays open, nothing is
        // refreshed, and false is returned.
        if (savedCase == null) {
            return false;
        }
        completeDialogSave(dialog, savedCase, refreshCases, selectSavedCase, showSuccess);
        return true;
    }

    /**
     * Refreshes first so cases.get() returns the updated list when the saved case is looked up in
     * it.
     */
    public static void handleSavedCase(
            ConsultingCockpitCase savedCase,
            Runnable refreshCases,
            Supplier<List<ConsultingCockpitCase>> cases,
            Consumer<ConsultingCockpitCase> selectCase) {
        refreshCases.run();
        selectSavedCase(savedCase, cases.get(), selectCase);
    }

    /**
     * Matches by plan id, or by plan name when the saved case has no id yet; a matching row is
     * replaced by savedCase only if savedCase already holds a snapshot, and with no match
     * savedCase itself is selected. A null savedCase selects nothing.
     */
    public static void selectSavedCase(
            ConsultingCockpitCase savedCase,
            List<ConsultingCockpitCase> cases,
            Consumer<ConsultingCockpitCase> selectCase) {
        if (savedCase == null) {
            return;
        }
        cases.stream()
                .filter(item -> savedCase.financialPlanId() != null
                        ? savedCase.financialPlanId().equals(item.financialPlanId())
                        : savedCase.financialPlanName().equals(item.financialPlanName()))
                .findFirst()
                .map(refreshed -> savedCase.snapshot() != null ? savedCase : refreshed)
                .or(() -> Optional.of(savedCase))
                .ifPresent(selectCase);
    }

    /**
     * Runs refresh, then selection, then the notification, so the selection sees the refreshed
     * list.
     */
    public static void completeCaseUpdate(
            ConsultingCockpitCase savedCase,
            Runnable refreshCases,
            Consumer<ConsultingCockpitCase> selectSavedCase,
            Runnable showSuccess) {
        refreshCases.run();
        selectSavedCase.accept(savedCase);
        showSuccess.run();
    }

    /**
     * A delete leaves nothing to select, so only the list is refreshed and the fixed delete
     * success key is shown.
     */
    public static void completeDeleteSuccess(Runnable refreshCases, Consumer<String> showSuccess) {
        refreshCases.run();
        showSuccess.accept("delete.notification.success");
    }

    /**
     * Keeps the five cockpit callbacks for the lifetime of one view, and routes each save path
     * through selectSavedCase so matching uses the list as it is after refresh.
     */
    public static final class Completion {

        private final Runnable refreshCases;
        private final Supplier<List<ConsultingCockpitCase>> cases;
        private final Consumer<ConsultingCockpitCase> selectCase;
        private final Consumer<String> showSuccess;
        private final Runnable showMissingProjectionError;

        private Completion(
                Runnable refreshCases,
                Supplier<List<ConsultingCockpitCase>> cases,
                Consumer<ConsultingCockpitCase> selectCase,
                Consumer<String> showSuccess,
                Runnable showMissingProjectionError) {
            this.refreshCases = refreshCases;
            this.cases = cases;
            this.selectCase = selectCase;
            this.showSuccess = showSuccess;
            this.showMissingProjectionError = showMissingProjectionError;
        }

        public boolean requireActiveProjection(ConsultingCockpitCase consultingCase) {
            return ConsultingDialogLifecycleSupport.requireActiveProjection(
                    consultingCase,
                    showMissingProjectionError);
        }

        /**
         * Wraps the key in a Runnable so the message is only shown after refresh and selection.
         */
        public void completeDialogSave(
                Dialog dialog,
                ConsultingCockpitCase savedCase,
                String notificationKey) {
            ConsultingDialogLifecycleSupport.completeDialogSave(
                    dialog,
                    savedCase,
                    refreshCases,
                    this::selectSavedCase,
                    () -> showSuccess.accept(notificationKey));
        }

        public boolean completeOptionalDialogSave(
                Dialog dialog,
                ConsultingCockpitCase savedCase,
                String notificationKey) {
            return ConsultingDialogLifecycleSupport.completeOptionalDialogSave(
                    dialog,
                    savedCase,
                    refreshCases,
                    this::selectSavedCase,
                    () -> showSuccess.accept(notificationKey));
        }

        public void completeCaseUpdate(ConsultingCockpitCase savedCase, String notificationKey) {
            ConsultingDialogLifecycleSupport.completeCaseUpdate(
                    savedCase,
                    refreshCases,
                    this::selectSavedCase,
                    () -> showSuccess.accept(notificationKey));
        }

        /**
         * Refreshes and reselects without closing a dialog or showing any message.
         */
        public void refreshAndSelectSavedCase(ConsultingCockpitCase savedCase) {
            ConsultingDialogLifecycleSupport.handleSavedCase(savedCase, refreshCases, cases, selectCase);
        }

        /**
         * Reads cases.get() at call time, which in every save path here is after refreshCases has
         * run.
         */
        private void selectSavedCase(ConsultingCockpitCase savedCase) {
            ConsultingDialogLifecycleSupport.selectSavedCase(savedCase, cases.get(), selectCase);
        }
    }

}
