/*
 * Validates an optional decimal percentage field. An empty value passes; any other value must be
 * parsable, lie between 0 and 100 inclusive and have at most two decimals.
 */
package ch.horizon.ui.base.form;

import com.vaadin.flow.component.textfield.BigDecimalField;
import com.vaadin.flow.data.binder.ValueContext;

import java.math.BigDecimal;

/**
 * Validation support for percentage input fields backed by decimal-valued components.
 */
public final class PercentageFieldValidationSupport {

    private PercentageFieldValidationSupport() {
    }

    public static boolean hasBadInput(BigDecimalField percentageField) {
        return percentageField.getDefaultValidator()
                .apply(percentageField.getValue(), new ValueContext(percentageField)).isError();
    }

    public static boolean validate(BigDecimalField percentageField,
                                   String badInputMessage, String rangeMessage, String precisionMessage) {
        BigDecimal value = percentageField.getValue();
        String error;

        if (hasBadInput(percentageField)) {
            error = badInputMessage;
        } else if (value != null && (value.signum() < 0 || value.compareTo(BigDecimal.valueOf(100)) > 0)) {
            error = rangeMessage;
        } else if (value != null && value.scale() > 2) {
            error = precisionMessage;
        } else {
            error = null;
        }

        percentageField.setErrorMessage(error != null ? error : "");
        percentageField.setInvalid(error != null);
        return error == null;
    }
}
