/*
 * Rate between two currencies: a starting rate and its expected yearly change.
 */
package ch.horizon.finance.dto.simulation;

import ch.horizon.core.model.Currency;

import java.math.BigDecimal;

public record ExchangeRateParameter(
        Currency from,
        Currency to,
        BigDecimal startRate,
        BigDecimal expectedAnnualChange
) {
}
