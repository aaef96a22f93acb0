/*
 * Shows an inline banner offering a tour, visible only while localStorage holds no true seen flag
 * under the given key. The flag is read asynchronously on every attach, so the hint starts hidden
 * and may appear a moment later. Start hides the hint and runs the supplied action without writing
 * the flag. Dismiss, shown only once it has a label, hides the hint and stores the flag.
 */
package ch.horizon.ui.base.tour;

import ch.horizon.ui.base.storage.LocalStorageFlagStore;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.function.SerializableConsumer;

import java.io.Serializable;

public class GuidedTourHint extends Div {

    private final String seenStorageKey;
    private final Action startAction;
    private final Span copy = new Span();
    private final Button start = new Button(VaadinIcon.PLAY.create());
    private final Button dismiss = new Button();

    public GuidedTourHint(String seenStorageKey, Action startAction) {
        this.seenStorageKey = seenStorageKey;
        this.startAction = startAction;

        addClassName("guided-tour-hint");
        // Stays hidden until the stored flag has been read, so users who already saw the tour
        // never see it flash.
        setVisible(false);

        var icon = VaadinIcon.INFO_CIRCLE_O.create();
        icon.addClassName("guided-tour-hint__icon");
        icon.getElement().setAttribute("aria-hidden", "true");

        copy.addClassName("guided-tour-hint__copy");
        start.addThemeVariants(ButtonVariant.LUMO_PRIMARY, ButtonVariant.LUMO_SMALL);
        start.addClassName("guided-tour-hint__start");
        start.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            hideHint();
            startAction.run();
        });

        dismiss.addThemeVariants(ButtonVariant.LUMO_TERTIARY, ButtonVariant.LUMO_SMALL);
        dismiss.addClassName("guided-tour-hint__dismiss");
        dismiss.setVisible(false);
        dismiss.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> markSeen());

        add(icon, copy, start, dismiss);

        // Runs on each attach, so re-attaching re-checks the flag. A null or blank key makes the
        // read throw here.
        addAttachListener((ComponentEventListener<AttachEvent> & Serializable) attachEvent ->
                LocalStorageFlagStore.read(attachEvent.getUI(), seenStorageKey,
                        (SerializableConsumer<Boolean> & Serializable) seen -> setVisible(!seen)));
    }

    public void setCopy(String value) {
        copy.setText(value);
    }

    public void setStartLabel(String value) {
        start.setText(value);
        start.setAriaLabel(value);
    }

    public void setDismissLabel(String value) {
        // A null or blank label hides the dismiss button and clears its text. markSeen is then
        // reachable only by calling it directly.
        var hasLabel = value != null && !value.isBlank();
        dismiss.setText(hasLabel ? value : "");
        dismiss.setAriaLabel(hasLabel ? value : "");
        dismiss.setVisible(hasLabel);
    }

    public void hideHint() {
        setVisible(false);
    }

    public void markSeen() {
        hideHint();
        getUI().ifPresent(ui -> LocalStorageFlagStore.store(ui, seenStorageKey, true));
    }

    /**
     * Serializable so the click listener that holds it can be stored with the component.
     */
    @FunctionalInterface
    public interface Action extends Serializable {
        void run();
    }
}
