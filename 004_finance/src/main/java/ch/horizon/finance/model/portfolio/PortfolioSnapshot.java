/*
 * Persists the amount of one portfolio on one date, so a portfolio's value history is a series of
 * these rows, with at most one row per tenant, portfolio and date under the unique constraint. The
 * class also holds a native-query result mapping that turns rows carrying a portfolio id, an
 * earliest date and an earliest amount into PortfolioInceptionDTO objects.
 */
package ch.horizon.finance.model.portfolio;

import ch.horizon.core.data.base.model.BaseEntityAuditSecurity;
import ch.horizon.finance.dto.portfolio.PortfolioInceptionDTO;
import ch.horizon.user.model.User;

import jakarta.persistence.Column;
import jakarta.persistence.ColumnResult;
import jakarta.persistence.ConstructorResult;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SqlResultSetMapping;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;
import jakarta.validation.constraints.Digits;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.PositiveOrZero;

import java.math.BigDecimal;
import java.time.LocalDate;

/**
 * Columns are passed to the PortfolioInceptionDTO constructor in the listed order, so a query
 * using this mapping must alias its columns portfolio_id, earliest_date and earliest_amount, and
 * the constructor must accept Long, LocalDate and BigDecimal in that order.
 */
@SqlResultSetMapping(name = "PortfolioInceptionMapping", classes = @ConstructorResult(targetClass = PortfolioInceptionDTO.class, columns = {
        @ColumnResult(name = "portfolio_id", type = Long.class),
        @ColumnResult(name = "earliest_date", type = LocalDate.class),
        @ColumnResult(name = "earliest_amount", type = BigDecimal.class)}))
@Entity
@Table(name = "finance_portfolio_snapshot", uniqueConstraints = {@UniqueConstraint(name = "uk_fin_portfolio_snapshot_tenant_portfolio_date", columnNames = {"tenant_id", "portfolio_id", "snapshot_date"})})
public class PortfolioSnapshot extends BaseEntityAuditSecurity<User> {

    @NotNull
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "portfolio_id")
    private Portfolio portfolio;

    @NotNull
    private LocalDate snapshotDate;

    // The amount must be zero or positive, with at most 17 integer and 2 fraction digits, which
    // matches the 19-digit, scale-2 column.
    @NotNull
    @PositiveOrZero
    @Digits(integer = 17, fraction = 2)
    @Column(precision = 19, scale = 2)
    private BigDecimal amount;

    public Portfolio getPortfolio() {
        return portfolio;
    }

    public void setPortfolio(final Portfolio portfolio) {
        this.portfolio = portfolio;
    }

    public LocalDate getSnapshotDate() {
        return snapshotDate;
    }

    public void setSnapshotDate(final LocalDate snapshotDate) {
        this.snapshotDate = snapshotDate;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(final BigDecimal amount) {
        this.amount = amount;
    }

    // Joins the date and the amount with " - ", using the date's ISO form and the amount's
    // toString; a null field prints as "null" instead of throwing.
    public String getLabel() {
        return String.format("%s - %s", snapshotDate, amount);
    }
}
