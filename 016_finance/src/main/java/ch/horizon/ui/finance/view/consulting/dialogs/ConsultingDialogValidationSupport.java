/*
 * Checks that a dialog form field has a value, marks it invalid with a localized error when it
 * does not, and returns the result. Each supported field type has its own requireValue overload
 * and matching applyValidation, with the same behaviour. Because each call both marks the field
 * and returns the outcome, a caller can check several fields and combine the results.
 */
package ch.horizon.ui.finance.view.consulting.dialogs;

import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.datepicker.DatePicker;
import com.vaadin.flow.component.textfield.BigDecimalField;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.component.textfield.TextField;

import java.util.function.Function;

public final class ConsultingDialogValidationSupport {

    private ConsultingDialogValidationSupport() {
    }

    /**
     * Text counts as missing when null, empty or only whitespace, so "   " fails while " a "
     * passes.
     */
    public static boolean requireValue(TextField field, String messageKey, Function<String, String> text) {
        boolean valid = field.getValue() != null && !field.getValue().trim().isBlank();
        applyValidation(field, messageKey, text, valid);
        return valid;
    }

    /**
     * For dates, numbers and combo boxes any non-null value passes; a zero in a number field is
     * valid.
     */
    public static boolean requireValue(DatePicker field, String messageKey, Function<String, String> text) {
        boolean valid = field.getValue() != null;
        applyValidation(field, messageKey, text, valid);
        return valid;
    }

    public static boolean requireValue(IntegerField field, String messageKey, Function<String, String> text) {
        boolean valid = field.getValue() != null;
        applyValidation(field, messageKey, text, valid);
        return valid;
    }

    public static boolean requireValue(BigDecimalField field, String messageKey, Function<String, String> text) {
        boolean valid = field.getValue() != null;
        applyValidation(field, messageKey, text, valid);
        return valid;
    }

    public static <T> boolean requireValue(ComboBox<T> field, String messageKey, Function<String, String> text) {
        boolean valid = field.getValue() != null;
        applyValidation(field, messageKey, text, valid);
        return valid;
    }

    /**
     * The invalid flag is reset on every call, so a field that now passes loses its error state;
     * the error message is set only on failure and left as it was when the field is valid.
     */
    private static void applyValidation(
            TextField field,
            String messageKey,
            Function<String, String> text,
            boolean valid) {
        field.setInvalid(!valid);
        if (!valid) {
            field.setErrorMessage(text.apply(messageKey));
        }
    }

    private static void applyValidation(
            DatePicker field,
            String messageKey,
            Function<String, String> text,
            boolean valid) {
        field.setInvalid(!valid);
        if (!valid) {
            field.setErrorMessage(text.apply(messageKey));
        }
    }

    private static void applyValidation(
            IntegerField field,
            String messageKey,
            Function<String, String> text,
            boolean valid) {
        field.setInvalid(!valid);
        if (!valid) {
            field.setErrorMessage(text.apply(messageKey));
        }
    }

    private static void applyValidation(
            BigDecimalField field,
            String messageKey,
            Function<String, String> text,
            boolean valid) {
        field.setInvalid(!valid);
        if (!valid) {
            field.setErrorMessage(text.apply(messageKey));
        }
    }

    /**
     * Generic so one method serves combo boxes of any item type; the check only compares the
     * selected value to null.
     */
    private static <T> void applyValidation(
            ComboBox<T> field,
            String messageKey,
            Function<String, String> text,
            boolean valid) {
        field.setInvalid(!valid);
        if (!valid) {
            field.setErrorMessage(text.apply(messageKey));
        }
    }

}
