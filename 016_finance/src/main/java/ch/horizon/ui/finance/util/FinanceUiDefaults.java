/*
 * Provides one shared constant, CHF, as the system currency.
 */
package ch.horizon.ui.finance.util;

import ch.horizon.core.model.Currency;

public final class FinanceUiDefaults {

    public static final Currency SYSTEM_CURRENCY = Currency.CHF;

    private FinanceUiDefaults() {
    }
}
