/*
 * Mutable performance summary for one portfolio: identity, type, currency, current value, invested
 * capital, absolute and percentage returns, year-to-date return, inception year, performance
 * period and an availability status. Instances come from setters after the no-argument
 * constructor, from the nine- and ten-argument constructors, or from the nested builder. The
 * shorter constructors and the builder all end in the thirteen-argument constructor, which stores
 * each value as given. The default for availability depends on the path: NO_DATA for the
 * no-argument constructor and the builder, and a value derived from ytdReturnPct for the shorter
 * constructors.
 */
package ch.horizon.finance.dto.portfolio;

import ch.horizon.core.model.Currency;
import ch.horizon.finance.model.portfolio.PortfolioType;

import java.math.BigDecimal;
import java.time.LocalDate;

public class PortfolioPerformanceSummaryDTO {

    private Long id;
    private String name;
    private PortfolioType type;
    private Currency currency;
    private BigDecimal currentValue;
    private BigDecimal investedCapital;
    private BigDecimal absReturn;
    private BigDecimal returnPct;
    private BigDecimal ytdReturnPct;
    private Integer inceptionYear;
    /**
     * The performance period dates are filled only by the thirteen-argument constructor, the
     * builder or the setters. The nine- and ten-argument constructors leave both null.
     */
    private LocalDate performanceStartDate;
    private LocalDate performanceEndDate;
    /**
     * The NO_DATA start value survives only for objects made with the no-argument constructor. The
     * thirteen-argument constructor overwrites it with whatever is passed, including null.
     */
    private PortfolioPerformanceAvailability performanceAvailability = PortfolioPerformanceAvailability.NO_DATA;

    public PortfolioPerformanceSummaryDTO() {
    }

    /**
     * Nine-argument form without a currency. It delegates with currency null, so availability is
     * derived from ytdReturnPct exactly as in the ten-argument form, and both dates stay null.
     */
    public PortfolioPerformanceSummaryDTO(Long id, String name, PortfolioType type,
                                          BigDecimal currentValue, BigDecimal investedCapital,
                                          BigDecimal absReturn, BigDecimal returnPct,
                                          BigDecimal ytdReturnPct, Integer inceptionYear) {
        this(id, name, type, null, currentValue, investedCapital, absReturn,
                returnPct, ytdReturnPct, inceptionYear);
    }

    /**
     * Availability is inferred from the year-to-date figure alone: a non-null ytdReturnPct gives
     * AVAILABLE and null gives NO_DATA, whatever the other values hold. For example, returnPct
     * 0.05 with ytdReturnPct null yields NO_DATA, while ytdReturnPct 0 yields AVAILABLE because
     * only null is tested. Start and end dates are passed on as null.
     */
    public PortfolioPerformanceSummaryDTO(Long id, String name, PortfolioType type, Currency currency,
                                          BigDecimal currentValue, BigDecimal investedCapital,
                                          BigDecimal absReturn, BigDecimal returnPct,
                                          BigDecimal ytdReturnPct, Integer inceptionYear) {
        this(id, name, type, currency, currentValue, investedCapital, absReturn,
                returnPct, ytdReturnPct, inceptionYear, null, null,
                ytdReturnPct != null ? PortfolioPerformanceAvailability.AVAILABLE : PortfolioPerformanceAvailability.NO_DATA);
    }

    /**
     * Used by every other constructor except the no-argument one, and by the builder. It does no
     * validation or defaulting, so any null, including a null availability, is stored as given.
     */
    public PortfolioPerformanceSummaryDTO(Long id, String name, PortfolioType type, Currency currency,
                                          BigDecimal currentValue, BigDecimal investedCapital,
                                          BigDecimal absReturn, BigDecimal returnPct,
                                          BigDecimal ytdReturnPct, Integer inceptionYear,
                                          LocalDate performanceStartDate, LocalDate performanceEndDate,
                                          PortfolioPerformanceAvailability performanceAvailability) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.currency = currency;
        this.currentValue = currentValue;
        this.investedCapital = investedCapital;
        this.absReturn = absReturn;
        this.returnPct = returnPct;
        this.ytdReturnPct = ytdReturnPct;
        this.inceptionYear = inceptionYear;
        this.performanceStartDate = performanceStartDate;
        this.performanceEndDate = performanceEndDate;
        this.performanceAvailability = performanceAvailability;
    }

    /**
     * Returns a new builder on each call, starting from null fields and NO_DATA availability.
     */
    public static PortfolioPerformanceSummaryDTOBuilder builder() {
        return new PortfolioPerformanceSummaryDTOBuilder();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public PortfolioType getType() {
        return type;
    }

    public void setType(PortfolioType type) {
        this.type = type;
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public BigDecimal getCurrentValue() {
        return currentValue;
    }

    public void setCurrentValue(BigDecimal currentValue) {
        this.currentValue = currentValue;
    }

    public BigDecimal getInvestedCapital() {
        return investedCapital;
    }

    public void setInvestedCapital(BigDecimal investedCapital) {
        this.investedCapital = investedCapital;
    }

    public BigDecimal getAbsReturn() {
        return absReturn;
    }

    public void setAbsReturn(BigDecimal absReturn) {
        this.absReturn = absReturn;
    }

    public BigDecimal getReturnPct() {
        return returnPct;
    }

    public void setReturnPct(BigDecimal returnPct) {
        this.returnPct = returnPct;
    }

    public BigDecimal getYtdReturnPct() {
        return ytdReturnPct;
    }

    /**
     * Only the figure changes here. Availability is not recomputed, so an object built as
     * AVAILABLE keeps that status even after this is set to null.
     */
    public void setYtdReturnPct(BigDecimal ytdReturnPct) {
        this.ytdReturnPct = ytdReturnPct;
    }

    public Integer getInceptionYear() {
        return inceptionYear;
    }

    public void setInceptionYear(Integer inceptionYear) {
        this.inceptionYear = inceptionYear;
    }

    public LocalDate getPerformanceStartDate() {
        return performanceStartDate;
    }

    public void setPerformanceStartDate(LocalDate performanceStartDate) {
        this.performanceStartDate = performanceStartDate;
    }

    public LocalDate getPerformanceEndDate() {
        return performanceEndDate;
    }

    public void setPerformanceEndDate(LocalDate performanceEndDate) {
        this.performanceEndDate = performanceEndDate;
    }

    public PortfolioPerformanceAvailability getPerformanceAvailability() {
        return performanceAvailability;
    }

    /**
     * Null is accepted and replaces any earlier value. No other field is changed, and the
     * constructors' link between availability and ytdReturnPct is not reapplied.
     */
    public void setPerformanceAvailability(PortfolioPerformanceAvailability performanceAvailability) {
        this.performanceAvailability = performanceAvailability;
    }

    /**
     * Fluent builder with one method per field. Each method stores its argument and returns the
     * same builder so calls can be chained, and fields never set reach build as null, except
     * availability.
     */
    public static class PortfolioPerformanceSummaryDTOBuilder {
        private Long id;
        private String name;
        private PortfolioType type;
        private Currency currency;
        private BigDecimal currentValue;
        private BigDecimal investedCapital;
        private BigDecimal absReturn;
        private BigDecimal returnPct;
        private BigDecimal ytdReturnPct;
        private Integer inceptionYear;
        private LocalDate performanceStartDate;
        private LocalDate performanceEndDate;
        /**
         * Defaults to NO_DATA, unlike the ten-argument constructor, which derives availability
         * from ytdReturnPct. Setting only ytdReturnPct on the builder therefore still yields
         * NO_DATA unless performanceAvailability is also set.
         */
        private PortfolioPerformanceAvailability performanceAvailability = PortfolioPerformanceAvailability.NO_DATA;

        public PortfolioPerformanceSummaryDTOBuilder id(Long id) {
            this.id = id;
            return this;
        }

        public PortfolioPerformanceSummaryDTOBuilder name(String name) {
            this.name = name;
            return this;
        }

        public PortfolioPerformanceSummaryDTOBuilder type(PortfolioType type) {
            this.type = type;
            return this;
        }

        public PortfolioPerformanceSummaryDTOBuilder currency(Currency currency) {
            this.currency = currency;
            return this;
        }

        public PortfolioPerformanceSummaryDTOBuilder currentValue(BigDecimal currentValue) {
            this.currentValue = currentValue;
            return this;
        }

        public PortfolioPerformanceSummaryDTOBuilder investedCapital(BigDecimal investedCapital) {
            this.investedCapital = investedCapital;
            return this;
        }

        public PortfolioPerformanceSummaryDTOBuilder absReturn(BigDecimal absReturn) {
            this.absReturn = absReturn;
            return this;
        }

        public PortfolioPerformanceSummaryDTOBuilder returnPct(BigDecimal returnPct) {
            this.returnPct = returnPct;
            return this;
        }

        public PortfolioPerformanceSummaryDTOBuilder ytdReturnPct(BigDecimal ytdReturnPct) {
            this.ytdReturnPct = ytdReturnPct;
            return this;
        }

        public PortfolioPerformanceSummaryDTOBuilder inceptionYear(Integer inceptionYear) {
            this.inceptionYear = inceptionYear;
            return this;
        }

        public PortfolioPerformanceSummaryDTOBuilder performanceStartDate(LocalDate performanceStartDate) {
            this.performanceStartDate = performanceStartDate;
            return this;
        }

        public PortfolioPerformanceSummaryDTOBuilder performanceEndDate(LocalDate performanceEndDate) {
            this.performanceEndDate = performanceEndDate;
            return this;
        }

        public PortfolioPerformanceSummaryDTOBuilder performanceAvailability(
                PortfolioPerformanceAvailability performanceAvailability
        ) {
            this.performanceAvailability = performanceAvailability;
            return this;
        }

        /**
         * Passes all thirteen builder values to the canonical constructor in declaration order.
         * Builder state is not reset, so calling build again yields a separate object with the
         * same values.
         */
        public PortfolioPerformanceSummaryDTO build() {
            return new PortfolioPerformanceSummaryDTO(
                    id,
                    name,
                    type,
                    currency,
                    currentValue,
                    investedCapital,
                    absReturn,
                    returnPct,
                    ytdReturnPct,
                    inceptionYear,
                    performanceStartDate,
                    performanceEndDate,
                    performanceAvailability
            );
        }
    }
}
