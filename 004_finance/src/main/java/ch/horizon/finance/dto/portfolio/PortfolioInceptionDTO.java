/*
 * Immutable record of a portfolio id with its earliest date and amount.
 */
package ch.horizon.finance.dto.portfolio;

import java.math.BigDecimal;
import java.time.LocalDate;

public record PortfolioInceptionDTO(Long portfolioId, LocalDate earliestDate, BigDecimal earliestAmount) {
}
