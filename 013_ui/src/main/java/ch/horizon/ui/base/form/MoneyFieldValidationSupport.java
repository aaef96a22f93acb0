/*
 * Validates a required decimal amount field. It checks, in order, for unparsable input, an empty
 * value, a negative value and more than two decimal places, and only the first failure is shown on
 * the field.
 */
package ch.horizon.ui.base.form;

import com.vaadin.flow.component.textfield.BigDecimalField;
import com.vaadin.flow.data.binder.ValueContext;

import java.math.BigDecimal;

/**
 * Validation support for monetary input fields backed by decimal-valued components.
 */
public final class MoneyFieldValidationSupport {

    private MoneyFieldValidationSupport() {
    }

    public static boolean hasBadInput(BigDecimalField amountField) {
        // An error from the field's own default validator, run with a context for this field,
        // counts as bad input.
        return amountField.getDefaultValidator().apply(amountField.getValue(), new ValueContext(amountField)).isError();
    }

    public static boolean validateRequired(BigDecimalField amountField, String requiredMessage, String badInputMessage,
                                           String negativeMessage, String precisionMessage) {
        BigDecimal amount = amountField.getValue();
        String error;

        if (hasBadInput(amountField)) {
            error = badInputMessage;
        } else if (amount == null) {
            error = requiredMessage;
        } else if (amount.signum() < 0) {
            error = negativeMessage;
        } else if (amount.scale() > 2) {
            error = precisionMessage;
        } else {
            error = null;
        }

        // An empty message with the invalid flag off clears a previous error.
        amountField.setErrorMessage(error != null ? error : "");
        amountField.setInvalid(error != null);
        return error == null;
    }
}
