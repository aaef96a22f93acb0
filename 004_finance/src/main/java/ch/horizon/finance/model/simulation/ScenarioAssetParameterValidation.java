/*
 * Checks that a rate fits a precision 19, scale 4 column.
 */
package ch.horizon.finance.model.simulation;

import java.math.BigDecimal;

public final class ScenarioAssetParameterValidation {

    private ScenarioAssetParameterValidation() {
    }

    public static boolean fitsPercentage(BigDecimal value) {
        if (value == null) {
            return true;
        }

        try {
            BigDecimal normalizedValue = value.stripTrailingZeros();
            // Trailing zeros are stripped first, so 1.2300 counts as scale 2; integer digits are
            // precision minus scale, computed as long.
            return normalizedValue.scale() <= 4
                    && ((long) normalizedValue.precision() - normalizedValue.scale()) <= 15L;
        } catch (ArithmeticException exception) {
            return false;
        }
    }
}
