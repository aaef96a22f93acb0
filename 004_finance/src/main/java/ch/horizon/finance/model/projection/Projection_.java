package ch.horizon.finance.model.projection;

import ch.horizon.core.data.base.model.BaseEntityAuditSecurity_;
import ch.horizon.core.model.Currency;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.plan.FinancialPlan;
import ch.horizon.finance.model.simulation.Scenario;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SetAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

/** JPA StaticMetamodel for {@link Projection}. */
@StaticMetamodel(Projection.class)
public abstract class Projection_ extends BaseEntityAuditSecurity_ {

    /** Static metamodel attribute name: {@value}. */
    public static final String FINANCIAL_PLAN            = "financialPlan";
    /** Static metamodel attribute name: {@value}. */
    public static final String IS_BASELINE               = "isBaseline";
    /** Static metamodel attribute name: {@value}. */
    public static final String NAME                      = "name";
    /** Static metamodel attribute name: {@value}. */
    public static final String DESCRIPTION               = "description";
    /** Static metamodel attribute name: {@value}. */
    public static final String SCENARIO                  = "scenario";
    /** Static metamodel attribute name: {@value}. */
    public static final String TYPE                      = "type";
    /** Static metamodel attribute name: {@value}. */
    public static final String SIMULATION_START          = "simulationStart";
    /** Static metamodel attribute name: {@value}. */
    public static final String TARGET_YEAR               = "targetYear";
    /** Static metamodel attribute name: {@value}. */
    public static final String WITHDRAWAL_PARAMETERS    = "withdrawalParameters";
    /** Static metamodel attribute name: {@value}. */
    public static final String INVOLVED_PERSONAS         = "involvedPersonas";
    /** Static metamodel attribute name: {@value}. */
    public static final String BASE_CURRENCY             = "baseCurrency";
    /** Static metamodel attribute name: {@value}. */
    public static final String LIFE_EXPECTANCY            = "lifeExpectancy";
    /** Static metamodel attribute name: {@value}. */
    public static final String INFLATION_ADJUSTED_OUTPUT = "inflationAdjustedOutput";
    /** Static metamodel attribute name: {@value}. */
    public static final String MEMBERS                   = "members";
    /** Static metamodel attribute name: {@value}. */
    public static final String REAL_ESTATES              = "realEstates";
    /** Static metamodel attribute name: {@value}. */
    public static final String TARGET_ALLOCATIONS        = "targetAllocations";
    /** Static metamodel attribute name: {@value}. */
    public static final String PRIMARY_CASH_MEMBER       = "primaryCashMember";
    /** Static metamodel attribute name: {@value}. */
    public static final String PROBABILITY_OF_SUCCESS    = "probabilityOfSuccess";
    /** Static metamodel attribute name: {@value}. */
    public static final String LAST_SIMULATION_AT        = "lastSimulationAt";
    /** Static metamodel attribute name: {@value}. */
    public static final String SIMULATION_STALE_SINCE    = "simulationStaleSince";
    /** Static metamodel attribute name: {@value}. */
    public static final String SIMULATION_STALE_AREA     = "simulationStaleArea";

    /** Static metamodel class reference. */
    public static volatile EntityType<Projection> class_;
    /** Static metamodel attribute for {@code financialPlan}. */
    public static volatile SingularAttribute<Projection, FinancialPlan> financialPlan;
    /** Static metamodel attribute for {@code isBaseline}. */
    public static volatile SingularAttribute<Projection, Boolean> isBaseline;
    /** Static metamodel attribute for {@code name}. */
    public static volatile SingularAttribute<Projection, String> name;
    /** Static metamodel attribute for {@code description}. */
    public static volatile SingularAttribute<Projection, String> description;
    /** Static metamodel attribute for {@code scenario}. */
    public static volatile SingularAttribute<Projection, Scenario> scenario;
    /** Static metamodel attribute for {@code type}. */
    public static volatile SingularAttribute<Projection, ProjectionType> type;
    /** Static metamodel attribute for {@code simulationStart}. */
    public static volatile SingularAttribute<Projection, LocalDate> simulationStart;
    /** Static metamodel attribute for {@code targetYear}. */
    public static volatile SingularAttribute<Projection, Integer> targetYear;
    /** Static metamodel attribute for {@code withdrawalParameters}. */
    public static volatile SingularAttribute<Projection, WithdrawalStrategyParameters> withdrawalParameters;
    /** Static metamodel attribute for {@code involvedPersonas}. */
    public static volatile SetAttribute<Projection, Persona> involvedPersonas;
    /** Static metamodel attribute for {@code baseCurrency}. */
    public static volatile SingularAttribute<Projection, Currency> baseCurrency;
    /** Static metamodel attribute for {@code lifeExpectancy}. */
    public static volatile SingularAttribute<Projection, Integer> lifeExpectancy;
    /** Static metamodel attribute for {@code inflationAdjustedOutput}. */
    public static volatile SingularAttribute<Projection, Boolean> inflationAdjustedOutput;
    /** Static metamodel attribute for {@code members}. */
    public static volatile SetAttribute<Projection, ProjectionPortfolio> members;
    /** Static metamodel attribute for {@code realEstates}. */
    public static volatile SetAttribute<Projection, ProjectionRealEstate> realEstates;
    /** Static metamodel attribute for {@code targetAllocations}. */
    public static volatile SetAttribute<Projection, ProjectionTargetAllocation> targetAllocations;
    /** Static metamodel attribute for {@code primaryCashMember}. */
    public static volatile SingularAttribute<Projection, ProjectionPortfolio> primaryCashMember;
    /** Static metamodel attribute for {@code probabilityOfSuccess}. */
    public static volatile SingularAttribute<Projection, BigDecimal> probabilityOfSuccess;
    /** Static metamodel attribute for {@code lastSimulationAt}. */
    public static volatile SingularAttribute<Projection, LocalDateTime> lastSimulationAt;
    /** Static metamodel attribute for {@code simulationStaleSince}. */
    public static volatile SingularAttribute<Projection, LocalDateTime> simulationStaleSince;
    /** Static metamodel attribute for {@code simulationStaleArea}. */
    public static volatile SingularAttribute<Projection, ProjectionSimulationChangeArea> simulationStaleArea;

}
