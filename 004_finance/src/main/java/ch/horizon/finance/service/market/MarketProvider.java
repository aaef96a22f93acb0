package ch.horizon.finance.service.market;

import ch.horizon.finance.dto.simulation.SimulationMember;
import ch.horizon.finance.service.simulation.SimulationEngineContext;

import java.math.BigDecimal;

/**
 * Provider for market data such as returns, inflation, and exchange rates.
 * This abstraction allows the simulation engine to switch between deterministic
 * and stochastic market models.
 */
public interface MarketProvider {

    /**
     * Returns the annual return for a specific member configuration.
     *
     * @param member  The simulation member containing the configuration.
     * @param context The current month's context.
     * @return The annual return in percent (e.g. 5 for 5%).
     */
    BigDecimal getAnnualReturn(SimulationMember member, SimulationEngineContext context);

    /**
     * Returns the global annual inflation rate for the specified context.
     *
     * @param context The current month's context.
     * @return The annual inflation rate (e.g. 0.02 for 2%).
     */
    BigDecimal getAnnualInflation(SimulationEngineContext context);

    /**
     * Returns the exchange rate between two currencies.
     * By default, fixed rates are used for CHF, EUR and USD; any other pair
     * (or a missing or identical currency) yields 1.
     *
     * @param fromCurrency The source currency code.
     * @param toCurrency   The target currency code.
     * @return The exchange rate (e.g. 0.95 for EUR to CHF).
     */
    default BigDecimal getExchangeRate(String fromCurrency, String toCurrency) {
        // A null currency on either side, or the same code in any letter case, skips conversion
        // and returns 1.
        if (fromCurrency == null || toCurrency == null || fromCurrency.equalsIgnoreCase(toCurrency)) {
            return BigDecimal.ONE;
        }

        // Codes are upper-cased so that the lookup ignores case, e.g. "eur" and "chf" give
        // "EUR/CHF".
        String pair = fromCurrency.toUpperCase() + "/" + toCurrency.toUpperCase();
        return switch (pair) {
            case "EUR/CHF" -> new BigDecimal("0.95"); // 1 EUR = 0.95 CHF
            case "USD/CHF" -> new BigDecimal("0.88"); // 1 USD = 0.88 CHF
            case "EUR/USD" -> new BigDecimal("1.08"); // 1 EUR = 1.08 USD
            // The reverse rates are rounded reciprocals, e.g. 1 / 0.95 ≈ 1.0526. A round trip EUR
            // to CHF to EUR gives 0.95 × 1.0526 ≈ 0.99997, not exactly 1.
            case "CHF/EUR" -> new BigDecimal("1.0526");
            case "CHF/USD" -> new BigDecimal("1.1364");
            case "USD/EUR" -> new BigDecimal("0.9259");
            // Any pair not listed returns 1, so amounts pass through unconverted instead of
            // failing.
            default -> BigDecimal.ONE;
        };
    }
}
