/*
 * Carries figures for one portfolio type: the number of portfolios, their total value, the summed
 * absolute return, and weighted return percentages overall and year to date. It is a plain mutable
 * bean with getters and setters, plus a builder that passes all six fields to the full constructor
 * in one step.
 */
package ch.horizon.finance.dto.portfolio;

import ch.horizon.finance.model.portfolio.PortfolioType;

import java.math.BigDecimal;

/**
 * No defaults are declared, so on a no-arg instance the type and every BigDecimal start as null
 * and the count starts at zero; consumers must handle those nulls.
 */
public class PortfolioTypeSummaryDTO {
    private PortfolioType type;
    private int portfolioCount;
    private BigDecimal totalValue;
    private BigDecimal totalAbsReturn;
    private BigDecimal weightedReturnPct;
    private BigDecimal weightedYtdReturnPct;

    public PortfolioTypeSummaryDTO() {
    }

    /**
     * Stores all six values as given with no checks, so a negative count or null totals pass
     * through unchanged.
     */
    public PortfolioTypeSummaryDTO(PortfolioType type,
                                   int portfolioCount,
                                   BigDecimal totalValue,
                                   BigDecimal totalAbsReturn,
                                   BigDecimal weightedReturnPct,
                                   BigDecimal weightedYtdReturnPct) {
        this.type = type;
        this.portfolioCount = portfolioCount;
        this.totalValue = totalValue;
        this.totalAbsReturn = totalAbsReturn;
        this.weightedReturnPct = weightedReturnPct;
        this.weightedYtdReturnPct = weightedYtdReturnPct;
    }

    /**
     * Each call yields an independent builder with every field unset.
     */
    public static PortfolioTypeSummaryDTOBuilder builder() {
        return new PortfolioTypeSummaryDTOBuilder();
    }

    public PortfolioType getType() {
        return type;
    }

    public void setType(PortfolioType type) {
        this.type = type;
    }

    public int getPortfolioCount() {
        return portfolioCount;
    }

    public void setPortfolioCount(int portfolioCount) {
        this.portfolioCount = portfolioCount;
    }

    public BigDecimal getTotalValue() {
        return totalValue;
    }

    public void setTotalValue(BigDecimal totalValue) {
        this.totalValue = totalValue;
    }

    public BigDecimal getTotalAbsReturn() {
        return totalAbsReturn;
    }

    public void setTotalAbsReturn(BigDecimal totalAbsReturn) {
        this.totalAbsReturn = totalAbsReturn;
    }

    public BigDecimal getWeightedReturnPct() {
        return weightedReturnPct;
    }

    public void setWeightedReturnPct(BigDecimal weightedReturnPct) {
        this.weightedReturnPct = weightedReturnPct;
    }

    public BigDecimal getWeightedYtdReturnPct() {
        return weightedYtdReturnPct;
    }

    public void setWeightedYtdReturnPct(BigDecimal weightedYtdReturnPct) {
        this.weightedYtdReturnPct = weightedYtdReturnPct;
    }

    /**
     * Unlike the portfolio summary builder it holds no defaults and no derived flags; each method
     * just stores its argument and returns the builder for chaining.
     */
    public static class PortfolioTypeSummaryDTOBuilder {
        private PortfolioType type;
        private int portfolioCount;
        private BigDecimal totalValue;
        private BigDecimal totalAbsReturn;
        private BigDecimal weightedReturnPct;
        private BigDecimal weightedYtdReturnPct;

        public PortfolioTypeSummaryDTOBuilder type(PortfolioType type) {
            this.type = type;
            return this;
        }

        public PortfolioTypeSummaryDTOBuilder portfolioCount(int portfolioCount) {
            this.portfolioCount = portfolioCount;
            return this;
        }

        public PortfolioTypeSummaryDTOBuilder totalValue(BigDecimal totalValue) {
            this.totalValue = totalValue;
            return this;
        }

        public PortfolioTypeSummaryDTOBuilder totalAbsReturn(BigDecimal totalAbsReturn) {
            this.totalAbsReturn = totalAbsReturn;
            return this;
        }

        public PortfolioTypeSummaryDTOBuilder weightedReturnPct(BigDecimal weightedReturnPct) {
            this.weightedReturnPct = weightedReturnPct;
            return this;
        }

        public PortfolioTypeSummaryDTOBuilder weightedYtdReturnPct(BigDecimal weightedYtdReturnPct) {
            this.weightedYtdReturnPct = weightedYtdReturnPct;
            return this;
        }

        /**
         * Creates a new instance on each call from the current builder values; any field never set
         * arrives as null, or as zero for portfolioCount.
         */
        public PortfolioTypeSummaryDTO build() {
            return new PortfolioTypeSummaryDTO(
                    type,
                    portfolioCount,
                    totalValue,
                    totalAbsReturn,
                    weightedReturnPct,
                    weightedYtdReturnPct
            );
        }
    }
}
