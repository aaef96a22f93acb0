/*
 * JPA static metamodel for PortfolioTransaction, exposing its portfolio, transactionDate, amount
 * and type attributes in two forms. Name constants serve string-based queries, and typed attribute
 * fields are filled by the persistence provider at startup and stay null before then.
 */
package ch.horizon.finance.model.portfolio;

import ch.horizon.core.data.base.model.BaseEntityAuditSecurity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.math.BigDecimal;
import java.time.LocalDate;

@StaticMetamodel(PortfolioTransaction.class)
public abstract class PortfolioTransaction_ extends BaseEntityAuditSecurity_ {
    public static final String PORTFOLIO = "portfolio";
    public static final String TRANSACTION_DATE = "transactionDate";
    public static final String AMOUNT = "amount";
    public static final String TYPE = "type";

    /**
     * Holds the result set mapping name "PortfolioCashflowMapping"; code that passes it to a
     * native query relies on it matching the name under which that mapping is declared.
     */
    public static final String MAPPING_PORTFOLIO_CASHFLOW_MAPPING = "PortfolioCashflowMapping";

    public static volatile EntityType<PortfolioTransaction> class_;
    public static volatile SingularAttribute<PortfolioTransaction, Portfolio> portfolio;
    public static volatile SingularAttribute<PortfolioTransaction, LocalDate> transactionDate;
    public static volatile SingularAttribute<PortfolioTransaction, BigDecimal> amount;
    public static volatile SingularAttribute<PortfolioTransaction, TransactionType> type;
}
