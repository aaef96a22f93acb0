/*
 * Mutable bean pairing a portfolio id with a net cashflow amount, filled either through the
 * two-argument constructor or through the no-argument constructor followed by the setters.
 */
package ch.horizon.finance.dto.portfolio;

import java.math.BigDecimal;

public class PortfolioCashflowDTO {
    private Long portfolioId;
    private BigDecimal netCashflow;

    public PortfolioCashflowDTO() {}

    /**
     * Both values are stored as given, and null is accepted for either.
     */
    public PortfolioCashflowDTO(Long portfolioId, BigDecimal netCashflow) {
        this.portfolioId = portfolioId;
        this.netCashflow = netCashflow;
    }

    public Long getPortfolioId() {
        return portfolioId;
    }

    public void setPortfolioId(Long portfolioId) {
        this.portfolioId = portfolioId;
    }

    public BigDecimal getNetCashflow() {
        return netCashflow;
    }

    public void setNetCashflow(BigDecimal netCashflow) {
        this.netCashflow = netCashflow;
    }
}
