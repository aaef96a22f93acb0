/*
 * Immutable record describing one portfolio entry for an overview: identity, type, currency,
 * current value, valuation date, staleness and allocation flags, a freshness window in days and
 * persona labels. Three constructors chain downward. The nine-argument form sets the review flag
 * false and takes freshness days from PortfolioFreshnessPolicy for the type. The eleven-argument
 * form adds an empty label list, and the canonical form normalises the list.
 */
package ch.horizon.finance.dto.portfolio;

import ch.horizon.core.model.Currency;
import ch.horizon.finance.model.portfolio.PortfolioFreshnessPolicy;
import ch.horizon.finance.model.portfolio.PortfolioType;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

public record PortfolioOverviewItemDTO(
        Long portfolioId,
        String name,
        PortfolioType type,
        Currency currency,
        BigDecimal currentValue,
        LocalDate valuationDate,
        boolean stale,
        boolean allocationMissing,
        BigDecimal allocationTotalPercentage,
        boolean allocationReviewRequired,
        int freshnessDays,
        List<String> personaLabels
) {

    /**
     * A null label list becomes an empty list, and any other list is copied into an unmodifiable
     * one, so the caller's later edits do not show here. A null element would make List.copyOf
     * throw NullPointerException.
     */
    public PortfolioOverviewItemDTO {
        personaLabels = personaLabels == null ? List.of() : List.copyOf(personaLabels);
    }

    /**
     * Eleven-argument form for entries without persona labels; it passes an empty list, never
     * null.
     */
    public PortfolioOverviewItemDTO(Long portfolioId,
                                    String name,
                                    PortfolioType type,
                                    Currency currency,
                                    BigDecimal currentValue,
                                    LocalDate valuationDate,
                                    boolean stale,
                                    boolean allocationMissing,
                                    BigDecimal allocationTotalPercentage,
                                    boolean allocationReviewRequired,
                                    int freshnessDays) {
        this(portfolioId, name, type, currency, currentValue, valuationDate, stale, allocationMissing,
                allocationTotalPercentage, allocationReviewRequired, freshnessDays, List.of());
    }

    /**
     * allocationReviewRequired is always false here. freshnessDays is whatever
     * PortfolioFreshnessPolicy.maxAgeDays returns for this type, and no labels are attached.
     */
    public PortfolioOverviewItemDTO(Long portfolioId,
                                    String name,
                                    PortfolioType type,
                                    Currency currency,
                                    BigDecimal currentValue,
                                    LocalDate valuationDate,
                                    boolean stale,
                                    boolean allocationMissing,
                                    BigDecimal allocationTotalPercentage) {
        this(portfolioId, name, type, currency, currentValue, valuationDate, stale, allocationMissing,
                allocationTotalPercentage, false, PortfolioFreshnessPolicy.maxAgeDays(type));
    }
}
