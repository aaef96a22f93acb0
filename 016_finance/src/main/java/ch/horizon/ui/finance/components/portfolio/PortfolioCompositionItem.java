/*
 * Immutable display values for one portfolio entry, all preformatted text except chartShare, which
 * sizes its donut segment. The compact constructor turns null texts into empty strings, uses the
 * name when the accessible label is missing and "other" when the colour key is missing;
 * portfolioId and chartShare may stay null.
 */
package ch.horizon.ui.finance.components.portfolio;

import java.math.BigDecimal;
import java.util.Objects;

/**
 * One displayed portfolio in a composition row or distribution segment.
 */
public record PortfolioCompositionItem(Long portfolioId,
                                       String name,
                                       String detail,
                                       String amount,
                                       String share,
                                       BigDecimal chartShare,
                                       String accessibleLabel,
                                       String colorKey) {

    /**
     * Convenience constructor that derives the color key from the portfolio identifier.
     */
    public PortfolioCompositionItem(Long portfolioId, String name, String detail, String amount,
                                    String share, BigDecimal chartShare, String accessibleLabel) {
        // Id 12 yields the colour key "portfolio:12", and a null id yields "other".
        this(portfolioId, name, detail, amount, share, chartShare, accessibleLabel,
                portfolioId == null ? "other" : "portfolio:" + portfolioId);
    }

    public PortfolioCompositionItem {
        name = Objects.requireNonNullElse(name, "");
        detail = Objects.requireNonNullElse(detail, "");
        amount = Objects.requireNonNullElse(amount, "");
        share = Objects.requireNonNullElse(share, "");
        // The name has already been normalized at this point, so the fallback label is never null.
        accessibleLabel = Objects.requireNonNullElse(accessibleLabel, name);
        colorKey = Objects.requireNonNullElse(colorKey, "other");
    }
}
