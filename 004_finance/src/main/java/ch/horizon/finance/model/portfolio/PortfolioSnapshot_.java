/*
 * JPA static metamodel for PortfolioSnapshot. The string constants give attribute names for
 * string-based queries, and the persistence provider fills the volatile fields at startup for
 * type-checked criteria queries; they stay null before that.
 */
package ch.horizon.finance.model.portfolio;

import ch.horizon.core.data.base.model.BaseEntityAuditSecurity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.math.BigDecimal;
import java.time.LocalDate;

@StaticMetamodel(PortfolioSnapshot.class)
public abstract class PortfolioSnapshot_ extends BaseEntityAuditSecurity_ {
    public static final String PORTFOLIO = "portfolio";
    public static final String SNAPSHOT_DATE = "snapshotDate";
    public static final String AMOUNT = "amount";

    public static final String MAPPING_PORTFOLIO_INCEPTION_MAPPING = "PortfolioInceptionMapping";

    public static volatile EntityType<PortfolioSnapshot> class_;
    public static volatile SingularAttribute<PortfolioSnapshot, Portfolio> portfolio;
    public static volatile SingularAttribute<PortfolioSnapshot, LocalDate> snapshotDate;
    public static volatile SingularAttribute<PortfolioSnapshot, BigDecimal> amount;
}
