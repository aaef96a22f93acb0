/*
 * Inflow, outflow and net cashflow for one calendar month of a year.
 */
package ch.horizon.finance.dto.projection;

import java.math.BigDecimal;

public record MonthlyCashflowSummary(
        int year,
        int month,
        BigDecimal inflow,
        BigDecimal outflow,
        BigDecimal netCashflow
) {}
