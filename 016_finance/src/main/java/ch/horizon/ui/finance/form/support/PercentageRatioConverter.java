/*
 * Converts between a percentage typed into a field and the fraction stored in the model, for use
 * with Vaadin's Binder. Null passes through unchanged in both directions.
 */
package ch.horizon.ui.finance.form.support;

import com.vaadin.flow.data.binder.Result;
import com.vaadin.flow.data.binder.ValueContext;
import com.vaadin.flow.data.converter.Converter;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Shown values are percentages and model values are fractions. Into the model the value is divided by
 * 100 and kept to four decimals (HALF_UP), so 7.5 becomes 0.0750 and 7.125 becomes 0.0713. Back to the
 * field it is multiplied by 100 and kept to two decimals, so 0.0750 shows as 7.50. It holds no state,
 * so one instance serves several bindings.
 */
public class PercentageRatioConverter implements Converter<BigDecimal, BigDecimal> {

    @Override
    public Result<BigDecimal> convertToModel(BigDecimal value, ValueContext context) {
        // An empty field stores null rather than zero, and a null rate shows as an empty field.
        if (value == null) {
            return Result.ok(null);
        }
        // Convert from percentage (5) to decimal (0.05)
        return Result.ok(value.divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_UP));
    }

    @Override
    public BigDecimal convertToPresentation(BigDecimal value, ValueContext context) {
        if (value == null) {
            return null;
        }
        // Convert from decimal (0.05) to percentage (5)
        return value.multiply(BigDecimal.valueOf(100)).setScale(2, RoundingMode.HALF_UP);
    }
}
