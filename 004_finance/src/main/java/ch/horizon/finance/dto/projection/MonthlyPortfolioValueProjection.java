/*
 * Read-only view of one portfolio's amount for a year and month.
 */
package ch.horizon.finance.dto.projection;

import java.math.BigDecimal;

public interface MonthlyPortfolioValueProjection {
    Long getPortfolioId();

    int getResYear();

    int getResMonth();

    BigDecimal getAmount();
}
