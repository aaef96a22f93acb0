/*
 * Collects a six-digit one-time code through six single-character fields and joins them into one
 * value. Every field's value-change listener routes input through handleValueChange: a single
 * digit is stored and focus advances, a longer entry such as a paste is spread across the
 * following fields, and a filled code runs the completion handler or focuses the last field. The
 * internalUpdate flag is set while the class writes to fields itself, so those writes do not
 * re-enter the listener. Backspace in an empty field moves focus back one field.
 */
package ch.horizon.shell.view;

import ch.horizon.ui.util.I18nBuilder;

import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.Composite;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.KeyDownEvent;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.textfield.TextFieldVariant;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.shared.Registration;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** Composite input for one-time codes with one field per digit. */
final class OtpCodeInput extends Composite<Div> {
    private static final int CODE_LENGTH = 6;

    private final Span labelComponent = new Span();
    /**
     * Index i holds digit i. getValue concatenates the fields in this order.
     */
    private final List<TextField> digits = new ArrayList<>(CODE_LENGTH);
    /**
     * True only inside updateField and distributeDigits. It is reset in a finally block, so a
     * failing setValue cannot leave the listener muted.
     */
    private boolean internalUpdate;
    /**
     * When null, completion only focuses the last field.
     */
    private Runnable completionHandler;

    OtpCodeInput(String label) {
        getContent().addClassName("otp-code-input");
        getContent().setWidthFull();
        labelComponent.setText(label);
        labelComponent.addClassName("otp-code-input-label");
        getContent().add(labelComponent);

        Div fields = new Div();
        fields.addClassName("otp-code-input-fields");
        fields.setWidthFull();
        for (int index = 0; index < CODE_LENGTH; index++) {
            TextField field = createDigitField(index);
            digits.add(field);
            fields.add(field);
        }
        getContent().add(fields);
    }

    void bindLabel(I18nBuilder label) {
        label.bindText(labelComponent);
    }

    String getValue() {
        // Empty fields add nothing, so a code with gaps is shorter than six, e.g. 1,2,_,4,5,6
        // gives "12456". isComplete relies on this length.
        return digits.stream().map(TextField::getValue).collect(Collectors.joining());
    }

    void setInvalid(boolean invalid) {
        digits.forEach(field -> field.setInvalid(invalid));
    }

    void focus() {
        digits.get(0).focus();
    }

    Registration addEnterKeyListener(ComponentEventListener<KeyDownEvent> listener) {
        // Adds one listener per field. The returned registration removes all six together.
        List<Registration> registrations = digits.stream()
                .map(field -> field.addKeyDownListener(Key.ENTER, listener))
                .toList();
        return () -> registrations.forEach(Registration::remove);
    }

    void setCompletionHandler(Runnable completionHandler) {
        this.completionHandler = completionHandler;
    }

    private TextField createDigitField(int index) {
        TextField field = new TextField();
        field.addClassName("otp-code-input-field");
        field.addThemeVariants(TextFieldVariant.ALIGN_CENTER);
        new I18nBuilder(field, "two-factor.otp.")
                .key("digit")
                .params(index + 1)
                .bindProperty(field, "accessibleName");
        field.setAllowedCharPattern("[0-9]");
        field.setValueChangeMode(ValueChangeMode.EAGER);
        field.getElement().setAttribute("inputmode", "numeric");
        // Only the first field asks the browser for one-time-code autocomplete; all the others
        // turn it off.
        field.getElement().setAttribute("autocomplete", index == 0 ? "one-time-code" : "off");
        field.getElement().setAttribute("aria-posinset", String.valueOf(index + 1));
        field.getElement().setAttribute("aria-setsize", String.valueOf(CODE_LENGTH));
        // Each listener captures its own index, so input is handled relative to the field it
        // arrived in.
        field.addValueChangeListener(event -> handleValueChange(index, event.getValue()));
        field.addKeyDownListener(Key.BACKSPACE, event -> handleBackspace(index));
        return field;
    }

    private void handleValueChange(int index, String rawValue) {
        if (internalUpdate) return;
        // Any user edit clears a previous invalid marking on all fields.
        setInvalid(false);
        String digitsOnly = onlyDigits(rawValue);
        // Input with no digits leaves the field empty.
        if (digitsOnly.isEmpty()) {
            updateField(index, "");
            return;
        }
        // A single digit advances focus, unless the code is now full, in which case completion
        // runs instead.
        if (digitsOnly.length() == 1) {
            updateField(index, digitsOnly);
            if (isComplete()) focusComplete();
            else focusNext(index);
            return;
        }
        // Several digits at once, e.g. "123456" pasted into field 0, are spread out starting at
        // this field.
        distributeDigits(index, digitsOnly);
    }

    private void handleBackspace(int index) {
        // Only an already empty field moves focus back; clearing a filled field is left to the
        // field itself.
        if (digits.get(index).getValue().isEmpty() && index > 0) {
            digits.get(index - 1).focus();
        }
    }

    private void distributeDigits(int startIndex, String value) {
        internalUpdate = true;
        try {
            int targetIndex = startIndex;
            // Overwrites the multi-character value in the start field with its first digit and
            // drops digits past the last field. For example, starting at 2 with "98765", fields 2
            // to 5 get 9, 8, 7 and 6, and "5" is dropped.
            for (int sourceIndex = 0; sourceIndex < value.length() && targetIndex < CODE_LENGTH; sourceIndex++) {
                digits.get(targetIndex).setValue(String.valueOf(value.charAt(sourceIndex)));
                targetIndex++;
            }
            // When the last field has been written, focusComplete runs without checking
            // isComplete. Otherwise focus moves to the first unwritten field, e.g. field 3 after
            // "123" lands at 0.
            if (targetIndex < CODE_LENGTH) digits.get(targetIndex).focus();
            else focusComplete();
        } finally {
            internalUpdate = false;
        }
    }

    private void updateField(int index, String value) {
        internalUpdate = true;
        try {
            digits.get(index).setValue(value);
        } finally {
            internalUpdate = false;
        }
    }

    private void focusNext(int index) {
        if (index + 1 < CODE_LENGTH) digits.get(index + 1).focus();
    }

    private boolean isComplete() {
        return getValue().length() == CODE_LENGTH;
    }

    private void focusComplete() {
        if (completionHandler != null) completionHandler.run();
        else digits.get(CODE_LENGTH - 1).focus();
    }

    private static String onlyDigits(String value) {
        // Character.isDigit also accepts Unicode digits outside 0-9. Null yields "".
        return value == null ? "" : value.chars()
                .filter(Character::isDigit)
                .mapToObj(character -> String.valueOf((char) character))
                .collect(Collectors.joining());
    }
}
