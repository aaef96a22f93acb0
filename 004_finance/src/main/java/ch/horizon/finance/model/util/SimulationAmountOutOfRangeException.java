/*
 * Business validation error thrown by MoneyMath when a cent value leaves the long range; it
 * carries one fixed message string.
 */
package ch.horizon.finance.model.util;

import ch.horizon.core.data.base.exception.BusinessValidationException;

public final class SimulationAmountOutOfRangeException extends BusinessValidationException {
    public SimulationAmountOutOfRangeException() {
        super("#simulation.validation.result-out-of-range");
    }
}
