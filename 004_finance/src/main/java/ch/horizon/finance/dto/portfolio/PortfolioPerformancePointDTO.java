/*
 * Mutable pairing of a date and a BigDecimal value, used as one point of a performance series. It
 * is filled through setters, the two-argument constructor, or a small builder.
 */
package ch.horizon.finance.dto.portfolio;

import java.math.BigDecimal;
import java.time.LocalDate;

public class PortfolioPerformancePointDTO {

    private LocalDate date;
    private BigDecimal value;

    public PortfolioPerformancePointDTO() {
    }

    public PortfolioPerformancePointDTO(LocalDate date, BigDecimal value) {
        this.date = date;
        this.value = value;
    }

    public static PortfolioPerformancePointDTOBuilder builder() {
        return new PortfolioPerformancePointDTOBuilder();
    }

    public LocalDate getDate() {
        return date;
    }

    public void setDate(LocalDate date) {
        this.date = date;
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }

    /**
     * Builder fields start null, and any field never set stays null in the built point. Each build
     * call creates a new instance from the current builder values, so one builder can produce
     * several points, and later changes to it do not affect points already built.
     */
    public static class PortfolioPerformancePointDTOBuilder {
        private LocalDate date;
        private BigDecimal value;

        public PortfolioPerformancePointDTOBuilder date(LocalDate date) {
            this.date = date;
            return this;
        }

        public PortfolioPerformancePointDTOBuilder value(BigDecimal value) {
            this.value = value;
            return this;
        }

        public PortfolioPerformancePointDTO build() {
            return new PortfolioPerformancePointDTO(date, value);
        }
    }
}
