package ch.horizon.finance.service.simulation;

import ch.horizon.core.model.Currency;
import ch.horizon.finance.dto.simulation.SimulatedScenario;
import ch.horizon.finance.model.simulation.Scenario;
import ch.horizon.finance.model.util.FinanceMathUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import org.springframework.stereotype.Service;

/**
 * Economic FX engine for planning and simulation.
 *
 * <p><b>Goal:</b> planning conversions should capture plausible currency drift caused by inflation
 * differentials and a conversion spread. The engine is therefore intentionally an economic model,
 * not a market-data provider.</p>
 *
 * <p><b>Convention:</b> The rate is quoted as 1 {@code from} = X {@code to}
 * (for example 1 CHF = 1.11 USD).</p>
 */
@Service
public class FxEngine {

    /**
     * Default spread when no scenario spread is provided.
     *
     * <p>Example: 0.0050 = 50 basis points = 0.5%.</p>
     */
    private static final BigDecimal DEFAULT_SPREAD = new BigDecimal("0.0050");

    // =========================================================================
    // Planning entry point
    // =========================================================================

    /**
     * Converts an amount using economic FX drift relative to the planning start month.
     *
     * @param amount      amount in source currency
     * @param from        source currency
     * @param to          target currency
     * @param startDate   projection start date (reference date for drift)
     * @param currentDate current simulation date (date of the cashflow item)
     * @param scenario    scenario context carrying inflation assumptions and optional spread
     * @return amount converted into {@code to} using planning drift and spread
     */
    public BigDecimal convert(BigDecimal amount,
                              Currency from,
                              Currency to,
                              LocalDate startDate,
                              LocalDate currentDate,
                              Scenario scenario) {
        return convertPlanning(amount, from, to, startDate, currentDate, scenario);
    }

    /**
     * Converts an amount using economic FX drift relative to the planning start month.
     *
     * <p>The planning engine only moves the exchange rate forward based on scenario inflation
     * and the month delta between {@code startDate} and {@code currentDate}. This keeps the
     * model deterministic and aligned with the simulation timeline.</p>
     *
     * @param amount source amount
     * @param from source currency
     * @param to target currency
     * @param startDate projection start date
     * @param currentDate current simulation month
     * @param scenario scenario with inflation and spread
     * @return converted amount
     */
    public BigDecimal convertPlanning(BigDecimal amount,
                                      Currency from,
                                      Currency to,
                                      LocalDate startDate,
                                      LocalDate currentDate,
                                      Scenario scenario) {

        // Zero amounts and same-currency pairs come back unchanged and unrounded; only null turns
        // into zero.
        if (amount == null || amount.signum() == 0 || from == to) {
            return amount != null ? amount : BigDecimal.ZERO;
        }

        BigDecimal rate = getPlanningRate(from, to, startDate, currentDate, scenario);
        // A scenario spread replaces the default; a spread of 0 turns it off.
        BigDecimal spread = (scenario != null && scenario.getFxSpread() != null)
                ? scenario.getFxSpread()
                : DEFAULT_SPREAD;

        return convertAtRate(amount, from, to, rate, spread);
    }

    /**
     * Overload of {@link #convert(BigDecimal, Currency, Currency, LocalDate, LocalDate, Scenario)}
     * taking a {@link SimulatedScenario}.
     */
    public BigDecimal convert(BigDecimal amount,
                              Currency from,
                              Currency to,
                              LocalDate startDate,
                              LocalDate currentDate,
                              SimulatedScenario scenario) {
        // Mirrors the Scenario path; both overloads must stay in step.
        return convertPlanning(amount, from, to, startDate, currentDate, scenario);
    }

    /**
     * Overload of {@link #convertPlanning(BigDecimal, Currency, Currency, LocalDate, LocalDate, Scenario)}
     * taking a {@link SimulatedScenario}.
     */
    public BigDecimal convertPlanning(BigDecimal amount,
                                      Currency from,
                                      Currency to,
                                      LocalDate startDate,
                                      LocalDate currentDate,
                                      SimulatedScenario scenario) {

        if (amount == null || amount.signum() == 0 || from == to) {
            return amount != null ? amount : BigDecimal.ZERO;
        }

        BigDecimal rate = getPlanningRate(from, to, startDate, currentDate, scenario);
        BigDecimal spread = (scenario != null && scenario.fxSpread() != null)
                ? scenario.fxSpread()
                : DEFAULT_SPREAD;

        return convertAtRate(amount, from, to, rate, spread);
    }

    /**
     * Applies a given FX rate (1 {@code from} = X {@code to}) and a spread.
     *
     * <p>The spread reduces the converted amount.</p>
     */
    public BigDecimal convertAtRate(BigDecimal amount,
                                    Currency from,
                                    Currency to,
                                    BigDecimal rate,
                                    BigDecimal spread) {

        if (amount == null || amount.signum() == 0 || from == to) {
            return amount != null ? amount : BigDecimal.ZERO;
        }

        // A null or non-positive rate converts to zero instead of throwing.
        if (rate == null || rate.signum() <= 0) {
            return BigDecimal.ZERO;
        }

        // Example: 1000 CHF to USD at 1.11 with spread 0.0050 gives 1110 × 0.995 = 1104.45.
        BigDecimal converted = amount.multiply(rate);

        BigDecimal effectiveSpread = (spread != null) ? spread : DEFAULT_SPREAD;

        // Apply spread to the target side of the conversion.
        BigDecimal netFactor = BigDecimal.ONE.subtract(effectiveSpread);

        // Only the final amount is rounded to 2 decimals; the rate keeps its full scale.
        return converted.multiply(netFactor).setScale(2, java.math.RoundingMode.HALF_UP);
    }

    /**
     * Converts an amount into planning currency at a specific planning date, without spread.
     */
    public BigDecimal valueInPlanningCurrency(BigDecimal amount,
                                              Currency from,
                                              Currency to,
                                              LocalDate startDate,
                                              LocalDate currentDate,
                                              Scenario scenario) {
        // Passes a zero spread explicitly, because convertAtRate treats null as DEFAULT_SPREAD.
        return convertAtRate(
                amount,
                from,
                to,
                getPlanningRate(from, to, startDate, currentDate, scenario),
                BigDecimal.ZERO);
    }

    // =========================================================================
    // Implementation details
    // =========================================================================

    /**
     * Returns the economic FX rate for a planning month.
     *
     * <p>The drift is based on the inflation differential between the source and target currency.
     * The scenario's inflation value is used for the target currency unless the target is CHF,
     * which uses a fixed domestic assumption.</p>
     */
    private BigDecimal getPlanningRate(Currency from,
                                       Currency to,
                                       LocalDate startDate,
                                       LocalDate currentDate,
                                       Scenario scenario) {

        // Same-currency pairs are answered after the lookup and return exactly 1.
        BigDecimal initialRate = resolveInitialRate(from, to);
        if (from == to) {
            return BigDecimal.ONE;
        }

        // Without a scenario or either date there is no drift, only the anchor rate.
        if (scenario == null || startDate == null || currentDate == null) {
            return initialRate.setScale(10, java.math.RoundingMode.HALF_UP);
        }

        // Planning should only move FX forward once the calculation has progressed in time.
        long months = ChronoUnit.MONTHS.between(startDate.withDayOfMonth(1), currentDate.withDayOfMonth(1));
        // Months are counted between month starts, so 31 Jan to 1 Feb is one month. A current date
        // before the start gives no drift. This early return keeps the anchor's own scale (2), not
        // 10.
        if (months <= 0) {
            return initialRate;
        }

        // The scenario gives inflation in percent, e.g. 2.5 becomes 0.025.
        BigDecimal scenarioInflation = (scenario.getGlobalInflationRate() != null)
                ? scenario.getGlobalInflationRate().divide(BigDecimal.valueOf(100), 10, java.math.RoundingMode.HALF_UP)
                : new BigDecimal("0.015"); // default 1.5% if missing

        BigDecimal inflationTo = scenarioInflation;
        // The source side never uses the scenario value: CHF is 1.5%, any other currency 2.0%.
        BigDecimal inflationFrom = (from == Currency.CHF)
                ? new BigDecimal("0.015")       // CHF domestic assumption (1.5%)
                : new BigDecimal("0.020");      // non-CHF assumption (2.0%)

        // CHF as target uses the domestic assumption (1.5%).
        if (to == Currency.CHF) {
            // For a CHF target, scenario inflation is ignored, so CHF to CHF-bound drift uses only
            // the fixed assumptions.
            inflationTo = new BigDecimal("0.015");
        }

        // Convert effective annual inflation to geometric monthly rates.
        BigDecimal monthlyTo = FinanceMathUtil.calculateGeometricMonthlyRate(inflationTo);
        BigDecimal monthlyFrom = FinanceMathUtil.calculateGeometricMonthlyRate(inflationFrom);

        // Relative inflation drift per month: (1 + i_to) / (1 + i_from)
        BigDecimal driftFactor = BigDecimal.ONE.add(monthlyTo)
                .divide(BigDecimal.ONE.add(monthlyFrom), 12, java.math.RoundingMode.HALF_UP);

        // The month count is cast to int. With geometric monthly rates, 12 months compound to
        // about (1 + annual i_to) / (1 + annual i_from). For CHF to USD at 2.5% scenario
        // inflation, that is about 1.025 / 1.015 ≈ 1.00985, so the rate becomes about 1.1209.
        BigDecimal totalDrift = driftFactor.pow((int) months);

        return initialRate.multiply(totalDrift).setScale(10, java.math.RoundingMode.HALF_UP);
    }

    /**
     * Returns the economic FX rate for a planning month.
     *
     * <p>The drift is based on the inflation differential between the source and target currency.
     * The scenario's inflation value is used for the target currency unless the target is CHF,
     * which uses a fixed domestic assumption.</p>
     */
    private BigDecimal getPlanningRate(Currency from,
                                       Currency to,
                                       LocalDate startDate,
                                       LocalDate currentDate,
                                       SimulatedScenario scenario) {

        // Same rules as the Scenario overload; changes must be made in both.
        BigDecimal initialRate = resolveInitialRate(from, to);
        if (from == to) {
            return BigDecimal.ONE;
        }

        if (scenario == null || startDate == null || currentDate == null) {
            return initialRate.setScale(10, java.math.RoundingMode.HALF_UP);
        }

        // Planning should only move FX forward once the calculation has progressed in time.
        long months = ChronoUnit.MONTHS.between(startDate.withDayOfMonth(1), currentDate.withDayOfMonth(1));
        if (months <= 0) {
            return initialRate;
        }

        BigDecimal scenarioInflation = (scenario != null && scenario.globalInflationRate() != null)
                ? scenario.globalInflationRate().divide(BigDecimal.valueOf(100), 10, java.math.RoundingMode.HALF_UP)
                : new BigDecimal("0.015"); // default 1.5% if missing

        BigDecimal inflationTo = scenarioInflation;
        BigDecimal inflationFrom = (from == Currency.CHF)
                ? new BigDecimal("0.015")       // CHF domestic assumption (1.5%)
                : new BigDecimal("0.020");      // non-CHF assumption (2.0%)

        // CHF as target uses the domestic assumption (1.5%).
        if (to == Currency.CHF) {
            inflationTo = new BigDecimal("0.015");
        }

        // Convert effective annual inflation to geometric monthly rates.
        BigDecimal monthlyTo = FinanceMathUtil.calculateGeometricMonthlyRate(inflationTo);
        BigDecimal monthlyFrom = FinanceMathUtil.calculateGeometricMonthlyRate(inflationFrom);

        // Relative inflation drift per month: (1 + i_to) / (1 + i_from)
        BigDecimal driftFactor = BigDecimal.ONE.add(monthlyTo)
                .divide(BigDecimal.ONE.add(monthlyFrom), 12, java.math.RoundingMode.HALF_UP);

        BigDecimal totalDrift = driftFactor.pow((int) months);

        return initialRate.multiply(totalDrift).setScale(10, java.math.RoundingMode.HALF_UP);
    }

    /**
     * Initial FX rates for planning.
     *
     * <p>These are indicative planning-time anchors, not a market quote source.</p>
     */
    private BigDecimal resolveInitialRate(Currency from, Currency to) {
        // Only these four directed pairs have anchors; the reverse rates are not derived from each
        // other.
        if (from == Currency.USD && to == Currency.CHF) return new BigDecimal("0.90");
        if (from == Currency.EUR && to == Currency.CHF) return new BigDecimal("0.95");
        if (from == Currency.CHF && to == Currency.USD) return new BigDecimal("1.11");
        if (from == Currency.CHF && to == Currency.EUR) return new BigDecimal("1.05");
        // Every other pair, e.g. USD to EUR, starts at 1 before drift.
        return BigDecimal.ONE;
    }
}
