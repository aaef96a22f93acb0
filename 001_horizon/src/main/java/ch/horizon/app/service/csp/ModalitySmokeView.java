/*
 * Provides an internal page for checking dialog modality: a counter button in the background and
 * two buttons that open a dialog in strict and in visual modality. A test can open either dialog,
 * try the background button and read the counter span to see whether the click got through. Every
 * element carries a fixed id for lookup.
 */
package ch.horizon.app.service.csp;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.ModalityMode;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.PermitAll;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;

/**
 * The route exists only when the smoke fixture property is enabled, and any signed-in user may
 * open it.
 */
@Route("internal/modality-smoke")
@PermitAll
@ConditionalOnProperty(prefix = "horizon.csp.smoke-fixtures", name = "enabled", havingValue = "true")
class ModalitySmokeView extends VerticalLayout {
    /**
     * Number of background clicks handled by this view instance, mirrored into the count span.
     */
    private int backgroundActionCount;

    ModalitySmokeView() {
        setId("modality-smoke-view");
        Span count = new Span("0");
        count.setId("modality-background-action-count");
        Button backgroundAction = new Button("Background action", (ComponentEventListener<ClickEvent<Button>>) event -> {
            backgroundActionCount++;
            count.setText(Integer.toString(backgroundActionCount));
        });
        backgroundAction.setId("modality-background-action");

        // Both dialogs are created once and added to the layout, so opening and closing reuses the
        // same instances.
        Dialog strictDialog = createDialog(ModalityMode.STRICT, "strict");
        Dialog visualDialog = createDialog(ModalityMode.VISUAL, "visual");
        Button openStrict = new Button("Open strict", (ComponentEventListener<ClickEvent<Button>>) event -> strictDialog.open());
        openStrict.setId("modality-open-strict");
        Button openVisual = new Button("Open visual", (ComponentEventListener<ClickEvent<Button>>) event -> visualDialog.open());
        openVisual.setId("modality-open-visual");

        add(count, backgroundAction, openStrict, openVisual, strictDialog, visualDialog);
    }

    /**
     * Builds a dialog holding only a close button; the identifier yields distinct ids such as
     * modality-strict-dialog and modality-close-strict.
     */
    private Dialog createDialog(ModalityMode modality, String identifier) {
        Dialog dialog = new Dialog();
        dialog.setId("modality-" + identifier + "-dialog");
        dialog.setModality(modality);
        Button close = new Button("Close", (ComponentEventListener<ClickEvent<Button>>) event -> dialog.close());
        close.setId("modality-close-" + identifier);
        dialog.add(close);
        return dialog;
    }
}
