/*
 * A string-valued form field that pairs an HTML color picker with a hex text box and keeps both in
 * step, with the hex text as the source of the model value. Each input's change callback writes
 * into the other input, and the pending presentation fields let those callbacks skip the echo of a
 * value that setPresentationValue pushed in. lastValidValue holds the last accepted color as
 * uppercase "#RRGGBB" and is the fallback for invalid text, both for the model value and when the
 * hex box loses focus.
 */
package ch.horizon.ui.base.component;

import ch.horizon.ui.base.form.ReactiveSupport;

import com.vaadin.flow.component.BlurNotifier;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.customfield.CustomField;
import com.vaadin.flow.component.html.Input;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.value.ValueChangeMode;

import java.io.Serializable;
import java.util.Objects;
import java.util.Optional;

public class ColorPickerField extends CustomField<String> implements ReactiveSupport {

    private final Input colorInput;
    private final TextField hexInput;
    /**
     * Always uppercase six-digit form with a leading "#", except for the initial default.
     */
    private String lastValidValue = "#000000"; // Default black
    /**
     * One-shot markers set by setPresentationValue; each callback reads and clears its marker on
     * its next call, so only the first change after a programmatic set can be skipped.
     */
    private String pendingHexPresentation;
    private String pendingColorPresentation;

    public ColorPickerField() {
        this(null);
    }

    public ColorPickerField(String label) {
        setLabel(label);

        // 1. HTML5 Color Picker Input
        colorInput = new Input();
        colorInput.setType("color");
        colorInput.addClassName("color-picker-input");

        // 2. Hex Text Field for precision
        hexInput = new TextField();
        hexInput.setPlaceholder("#RRGGBB");
        // Eager mode makes the hex callback run on every keystroke, so partial text such as "#1"
        // is common and is handled by the invalid branch and the blur revert.
        hexInput.setValueChangeMode(ValueChangeMode.EAGER);
        hexInput.setClearButtonVisible(true);
        hexInput.setMaxWidth("150px");
        hexInput.setWidthFull();

        // Sync logic
        dependsOn(colorInput, value -> {
            String presented = pendingColorPresentation;
            pendingColorPresentation = null;
            if (Objects.equals(value, presented)) {
                return;
            }
            // The comparison ignores case because the hex field holds uppercase and the picker
            // holds lowercase. A strict comparison would make the two listeners keep rewriting
            // each other. Hex text that expands to the picker value also counts as equal.
            String hex = hexInput.getValue();
            if (value != null && !value.equalsIgnoreCase(hex)
                    && !(isValidHex(hex) && value.equalsIgnoreCase(normalizeToFullHex(hex)))) {
                // The picker reports lowercase, so "#1a2b3c" becomes "#1A2B3C" before it goes into
                // the hex box.
                lastValidValue = value.toUpperCase();
                hexInput.setValue(lastValidValue);
                updateValue();
            }
        });

        dependsOn(hexInput, value -> {
            String presented = pendingHexPresentation;
            pendingHexPresentation = null;
            if (Objects.equals(value, presented)) {
                return;
            }
            if (isValidHex(value)) {
                lastValidValue = normalizeToFullHex(value);
                // Short forms are expanded first, so typing "#abc" sets the picker to "#aabbcc",
                // and an equal picker value is left alone to avoid a round trip.
                if (!lastValidValue.equalsIgnoreCase(colorInput.getValue())) {
                    colorInput.setValue(lastValidValue.toLowerCase());
                }
                hexInput.setInvalid(false);
            } else {
                // An empty box is not flagged invalid, because clearing the field is allowed and
                // gives a null model value.
                hexInput.setInvalid(value != null && !value.isEmpty());
            }
            updateValue();
        });

        // Revert invalid input to the last valid value when the field loses focus
        hexInput.addBlurListener((ComponentEventListener<BlurNotifier.BlurEvent<TextField>> & Serializable) e -> {
            if (!hexInput.isEmpty() && !isValidHex(hexInput.getValue())) {
                hexInput.setValue(lastValidValue);
                hexInput.setInvalid(false);
            }
        });

        HorizontalLayout layout = new HorizontalLayout(colorInput, hexInput);
        layout.setSpacing(true);
        layout.setPadding(false);
        layout.setAlignItems(HorizontalLayout.Alignment.CENTER);
        layout.setWidthFull();

        add(layout);
    }

    public void expandHexInput() {
        hexInput.setMaxWidth(null);
        hexInput.setMinWidth("0");
    }

    public void setInputAriaLabels(String pickerLabel, String codeLabel) {
        colorInput.getElement().setAttribute("aria-label", pickerLabel);
        hexInput.setAriaLabel(codeLabel);
    }

    @Override
    protected String generateModelValue() {
        // Blank text gives null, valid text is expanded (for example "fa0" gives "#FFAA00"), and
        // any other text falls back to lastValidValue.
        String val = hexInput.getValue();
        if (val == null || val.isBlank()) {
            return null;
        }
        return isValidHex(val) ? normalizeToFullHex(val) : lastValidValue;
    }

    @Override
    protected void setPresentationValue(String newPresentationValue) {
        // Null becomes "", which fails isValidHex, so the hex box is cleared, the picker shows
        // black, and lastValidValue is kept.
        String val = Optional.ofNullable(newPresentationValue).orElse("");
        if (isValidHex(val)) {
            lastValidValue = normalizeToFullHex(val);
            pendingHexPresentation = lastValidValue;
            pendingColorPresentation = lastValidValue.toLowerCase();
        } else {
            pendingHexPresentation = val;
            pendingColorPresentation = "#000000";
        }
        hexInput.setValue(pendingHexPresentation);
        colorInput.setValue(pendingColorPresentation);
    }

    private boolean isValidHex(String value) {
        if (value == null || value.isBlank()) {
            return false;
        }
        // Only one leading "#" is removed, so "##abc" fails the pattern.
        String clean = value.startsWith("#") ? value.substring(1) : value;
        return clean.matches("^([0-9a-fA-F]{3}|[0-9a-fA-F]{6})$");
    }

    /**
     * Callers pass only text that has already passed isValidHex; three digits are doubled ("#a1f"
     * gives "#AA11FF") and six digits only get a "#" and uppercase ("00ff00" gives "#00FF00").
     */
    private String normalizeToFullHex(String value) {
        if (value == null || value.isBlank()) {
            return "#000000";
        }
        String clean = value.startsWith("#") ? value.substring(1) : value;
        if (clean.length() == 3) {
            StringBuilder sb = new StringBuilder("#");
            for (char c : clean.toCharArray()) {
                sb.append(c).append(c);
            }
            return sb.toString().toUpperCase();
        }
        return (value.startsWith("#") ? value : "#" + value).toUpperCase();
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        super.setReadOnly(readOnly);
        hexInput.setReadOnly(readOnly);
        // The picker is disabled rather than set read-only, so it cannot change the value while
        // the field is read-only.
        colorInput.setEnabled(!readOnly);
    }

    @Override
    public void setRequiredIndicatorVisible(boolean required) {
        super.setRequiredIndicatorVisible(required);
        hexInput.setRequiredIndicatorVisible(required);
    }
}
