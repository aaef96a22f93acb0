/*
 * Supplies the shared look of consulting dialogs: sized dialog shells, primary buttons, a
 * cancel-plus-submit footer and confirm dialogs, each with its label resolved from a key. Every
 * text argument is a key, turned into display text by the caller's labelResolver just before the
 * component is built. Chrome binds one resolver so dialog code can call the same helpers without
 * passing it each time.
 */
package ch.horizon.ui.finance.view.consulting.dialogs;

import ch.horizon.ui.base.dialog.ConfirmDialog;
import ch.horizon.ui.finance.view.consulting.shared.ConsultingCockpitComponents;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.icon.VaadinIcon;

import java.util.function.Function;

public final class ConsultingDialogChromeSupport {

    private ConsultingDialogChromeSupport() {
    }

    /**
     * Returns a Chrome holding the resolver; nothing is built until its methods are called.
     */
    public static Chrome chrome(Function<String, String> labelResolver) {
        return new Chrome(labelResolver);
    }

    /**
     * The title key is resolved first, and the width's CSS value is passed straight to the cockpit
     * dialog factory.
     */
    public static Dialog dialog(String titleKey, Width width, Function<String, String> labelResolver) {
        return ConsultingCockpitComponents.cockpitDialog(labelResolver.apply(titleKey), width.value);
    }

    public static Button primaryButton(String labelKey, VaadinIcon icon, Function<String, String> labelResolver) {
        return ConsultingCockpitComponents.primaryDialogButton(labelResolver.apply(labelKey), icon);
    }

    /**
     * The cancel button is built with the dialog it belongs to, and placed in the footer next to
     * the caller's submit button.
     */
    public static void addFooter(Dialog dialog, Button submit, String cancelKey, Function<String, String> labelResolver) {
        ConsultingCockpitComponents.dialogFooter(
                dialog,
                ConsultingCockpitComponents.cancelDialogButton(labelResolver.apply(cancelKey), dialog),
                submit);
    }

    /**
     * All four keys are resolved at creation time, so later changes to the resolver do not affect
     * an existing dialog; onConfirm is passed through unchanged.
     */
    public static ConfirmDialog confirmDialog(
            String titleKey,
            String messageKey,
            String confirmKey,
            String cancelKey,
            Function<String, String> labelResolver,
            Runnable onConfirm) {
        return new ConfirmDialog(
                labelResolver.apply(titleKey),
                labelResolver.apply(messageKey),
                labelResolver.apply(confirmKey),
                labelResolver.apply(cancelKey),
                onConfirm);
    }

    /**
     * Each width caps the dialog at a fixed size but shrinks it on narrow screens to keep 2rem of
     * margin; on a 40rem viewport MD gives min(48rem, 38rem) = 38rem.
     */
    public enum Width {
        SM("min(34rem, calc(100vw - 2rem))"),
        MD("min(48rem, calc(100vw - 2rem))"),
        LG("min(56rem, calc(100vw - 2rem))"),
        XL("min(64rem, calc(100vw - 2rem))");

        private final String value;

        Width(String value) {
            this.value = value;
        }
    }

    /**
     * Binds one label resolver to the static helpers so dialog code passes keys only.
     */
    public record Chrome(Function<String, String> labelResolver) {

        public Dialog dialog(String titleKey, Width width) {
            return ConsultingDialogChromeSupport.dialog(titleKey, width, labelResolver);
        }

        /**
         * Cashflow dialogs always use the LG width.
         */
        public Dialog cashflowDialog(String titleKey) {
            return dialog(titleKey, Width.LG);
        }

        public Button primaryButton(String labelKey, VaadinIcon icon) {
            return ConsultingDialogChromeSupport.primaryButton(labelKey, icon, labelResolver);
        }

        /**
         * Always uses the "create.cancel" key for the cancel label, whatever the dialog is for.
         */
        public void addFooter(Dialog dialog, Button submit) {
            ConsultingDialogChromeSupport.addFooter(dialog, submit, "create.cancel", labelResolver);
        }
    }

}
