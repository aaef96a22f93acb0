/*
 * Currency plus its performance points; the compact constructor maps a null list to an empty one
 * and copies any other list unmodifiably.
 */
package ch.horizon.finance.dto.portfolio;

import ch.horizon.core.model.Currency;

import java.util.List;

public record PortfolioPerformanceSeriesDTO(
        Currency currency,
        List<PortfolioPerformancePointDTO> points
) {

    public PortfolioPerformanceSeriesDTO {
        points = points == null ? List.of() : List.copyOf(points);
    }
}
