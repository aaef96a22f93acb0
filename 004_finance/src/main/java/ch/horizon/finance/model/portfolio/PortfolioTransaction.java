/*
 * Entity for a dated, typed cash movement into or out of a portfolio, stored in
 * finance_portfolio_transaction. The class also carries the SQL result-set mapping, named by a
 * constant on the metamodel class PortfolioTransaction_, that turns each row of the native
 * net-cashflow query into a PortfolioCashflowDTO. The mapping calls the DTO constructor with a
 * Long portfolio_id and a BigDecimal net_cashflow in that order, so the DTO constructor and the
 * query aliases must keep those types and that order. All four business fields are required.
 */
package ch.horizon.finance.model.portfolio;

import ch.horizon.core.data.base.model.BaseEntityAuditSecurity;
import ch.horizon.finance.dto.portfolio.PortfolioCashflowDTO;
import ch.horizon.user.model.User;

import jakarta.persistence.Column;
import jakarta.persistence.ColumnResult;
import jakarta.persistence.ConstructorResult;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SqlResultSetMapping;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import java.math.BigDecimal;
import java.time.LocalDate;

/**
 * A deposit into or withdrawal from a portfolio. The native net-cashflow query aliases its
 * columns portfolio_id and net_cashflow to match the mapping below.
 */
@SqlResultSetMapping(name = PortfolioTransaction_.MAPPING_PORTFOLIO_CASHFLOW_MAPPING, classes = @ConstructorResult(targetClass = PortfolioCashflowDTO.class, columns = {
        @ColumnResult(name = "portfolio_id", type = Long.class),
        @ColumnResult(name = "net_cashflow", type = BigDecimal.class)}))
@Entity
@Table(name = "finance_portfolio_transaction")
public class PortfolioTransaction extends BaseEntityAuditSecurity<User> {

    // Required portfolio, loaded lazily; the native query groups by its portfolio_id column.
    @NotNull
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "portfolio_id")
    private Portfolio portfolio;

    // Required booking date, the value the net-cashflow query compares against its optional start
    // date.
    @NotNull
    @Column(name = "transaction_date")
    private LocalDate transactionDate;

    // Two decimal places. Direction is carried by type: the repository test stores an outflow as a
    // positive 200 and still gets it subtracted.
    @NotNull
    @Column(precision = 19, scale = 2)
    private BigDecimal amount;

    // Stored by enum constant name in at most 16 characters.
    @NotNull
    @Enumerated(EnumType.STRING)
    @Column(length = 16)
    private TransactionType type;

    public Portfolio getPortfolio() {
        return portfolio;
    }

    public void setPortfolio(final Portfolio portfolio) {
        this.portfolio = portfolio;
    }

    public LocalDate getTransactionDate() {
        return transactionDate;
    }

    public void setTransactionDate(final LocalDate transactionDate) {
        this.transactionDate = transactionDate;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(final BigDecimal amount) {
        this.amount = amount;
    }

    public TransactionType getType() {
        return type;
    }

    public void setType(final TransactionType type) {
        this.type = type;
    }

    // Unset fields print as "null" instead of throwing.
    public String getLabel() {
        return String.format("%s - %s %s", transactionDate, type, amount);
    }
}
