/*
 * Validates a required date picker against a latest allowed date and shows the outcome as the
 * field's error message and invalid flag. It also builds a required Binder binding and sets the
 * picker's built-in required and bad-input texts.
 */
package ch.horizon.ui.base.form;

import com.vaadin.flow.component.datepicker.DatePicker;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.ErrorMessageProvider;
import com.vaadin.flow.data.binder.ValueContext;

import java.time.LocalDate;
import java.util.Objects;

/**
 * Validation support for date-picker input fields.
 */
public final class DateFieldValidationSupport {

    private DateFieldValidationSupport() {
    }

    public static boolean validateRequired(DatePicker dateField, LocalDate latestAllowedDate,
                                           String requiredMessage, String badInputMessage, String futureMessage) {
        // The picker's max is set to the same bound the check below uses, so both work from one
        // limit.
        dateField.setMax(latestAllowedDate);
        LocalDate date = dateField.getValue();
        String error = null;

        // The order sets precedence: a date after the bound is reported first, then input the
        // default validator rejects, then an empty value.
        if (date != null && date.isAfter(latestAllowedDate)) {
            error = futureMessage;
        } else if (dateField.getDefaultValidator().apply(date, new ValueContext(dateField)).isError()) {
            error = badInputMessage;
        } else if (date == null) {
            error = requiredMessage;
        }

        // An empty message together with setInvalid(false) clears any error left by an earlier
        // call.
        dateField.setErrorMessage(error != null ? error : "");
        dateField.setInvalid(error != null);
        return error == null;
    }

    public static <T> Binder.BindingBuilder<T, LocalDate> requiredBinding(Binder<T> binder, DatePicker dateField,
                                                                          ErrorMessageProvider requiredMessage) {
        return binder.forField(dateField).asRequired(requiredMessage);
    }

    public static void translate(DatePicker dateField, String requiredMessage, String badInputMessage) {
        // Existing i18n settings are reused when present so their other texts are kept; otherwise
        // a new object is created.
        DatePicker.DatePickerI18n i18n = Objects.requireNonNullElseGet(
                dateField.getI18n(),
                DatePicker.DatePickerI18n::new
        );
        dateField.setI18n(i18n
                .setRequiredErrorMessage(requiredMessage)
                .setBadInputErrorMessage(badInputMessage));
    }
}
