/*
 * Models the setup and latest outcome of one projection run as a JPA entity: scenario, involved
 * personas, simulation start, target year, withdrawal parameters and base currency. It also owns
 * member portfolios, real estates and target allocations, whose rows are saved and deleted with
 * it. Transient what-if overrides and an isTransient flag let a caller run an unsaved variant.
 * isReadyForSimulation gates a run; markSimulationCompleted records the outcome, and
 * markSimulationStale flags later changes, which only takes effect after a first completed run and
 * is cleared by the next completion.
 */
package ch.horizon.finance.model.projection;

import ch.horizon.core.data.base.model.BaseEntityAuditSecurity;
import ch.horizon.core.model.Currency;
import ch.horizon.core.validation.constraints.FutureOrCurrentYear;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.plan.FinancialPlan;
import ch.horizon.finance.model.simulation.Scenario;
import ch.horizon.user.model.User;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

@Entity
@Table(name = "finance_projection")
public class Projection extends BaseEntityAuditSecurity<User> {

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "financial_plan_id")
    private FinancialPlan financialPlan;

    /**
     * New projections start as the baseline, so a caller has to call setBaseline(false) to make a
     * variant.
     */
    @Column(name = "is_baseline")
    private boolean isBaseline = true;

    /**
     * Marks a non-persisted, on-the-fly projection.
     */
    @Transient
    private boolean isTransient = false;

    /**
     * Transient per-run overrides.
     * Null means "no override — use the persisted member / params value".
     * All three fields are never persisted on the Projection entity.
     */
    @Transient
    private BigDecimal whatIfReturnRate;

    @Transient
    private BigDecimal whatIfSavingRate;

    @Transient
    private Integer whatIfRetirementAge;

    /**
     * Validated as non-blank, and isReadyForSimulation repeats the check, so an instance that was
     * never validated still reports itself as not ready.
     */
    @NotBlank
    private String name;

    private String description;

    @NotNull
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "scenario_id")
    private Scenario scenario;

    @NotNull
    @Enumerated(EnumType.STRING)
    private ProjectionType type;

    /**
     * Required; its year is the lower bound that isReadyForSimulation checks targetYear against.
     */
    @NotNull
    private LocalDate simulationStart;

    /**
     * Nullable, but isReadyForSimulation returns false while this is unset or earlier than the
     * year of simulationStart.
     */
    @FutureOrCurrentYear
    private Integer targetYear;

    /**
     * Starts as a fresh instance, so the getter is non-null for new entities; its columns are
     * embedded in the projection table rather than kept in a separate one.
     */
    @Embedded
    private WithdrawalStrategyParameters withdrawalParameters = new WithdrawalStrategyParameters();

    /**
     * Personas are linked through the finance_projection_persona join table with no cascade, so
     * saving or deleting the projection changes only the link rows, never the personas.
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "finance_projection_persona",
            joinColumns = @JoinColumn(name = "projection_id"),
            inverseJoinColumns = @JoinColumn(name = "persona_id"))
    private Set<Persona> involvedPersonas = new HashSet<>();

    /**
     * Defaults to CHF and is stored by enum name, so renaming a Currency constant breaks the rows
     * that already hold it.
     */
    @NotNull
    @Enumerated(EnumType.STRING)
    private Currency baseCurrency = Currency.CHF;

    /**
     * This is a primitive with a default of 95, so it is never null and reads as 95 on new
     * instances until set.
     */
    @Column(name = "life_expectancy")
    private int lifeExpectancy = 95;

    private boolean inflationAdjustedOutput = false;

    // ----- Extended Projection ------------------------------------------
    // The collections are OneToMany with mappedBy+orphanRemoval.
    @OneToMany(mappedBy = "projection", cascade = CascadeType.ALL, orphanRemoval = true)
    private Set<ProjectionPortfolio> members = new HashSet<>();

    /**
     * Like members, these children are owned through their projection field: removing one from the
     * set deletes its row on flush, and persisting or removing the projection cascades to all of
     * them.
     */
    @OneToMany(mappedBy = "projection", cascade = CascadeType.ALL, orphanRemoval = true)
    private Set<ProjectionRealEstate> realEstates = new HashSet<>();

    /**
     * Per-blended-portfolio target weights.
     */
    @OneToMany(mappedBy = "projection", cascade = CascadeType.ALL, orphanRemoval = true)
    private Set<ProjectionTargetAllocation> targetAllocations = new HashSet<>();

    /**
     * The portfolio member serving as the primary cash account.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "primary_cash_member_id")
    private ProjectionPortfolio primaryCashMember;

    // ----- Simulation result metadata -----------------------------------
    // Null until the first simulation completes. The stale markers are
    // cleared by a successful re-run.

    @Column(name = "probability_of_success", precision = 10, scale = 4)
    private BigDecimal probabilityOfSuccess;

    /**
     * lastSimulationAt and probabilityOfSuccess together decide hasSimulationResult; outside the
     * setters, only markSimulationCompleted writes them.
     */
    @Column(name = "last_simulation_at")
    private LocalDateTime lastSimulationAt;

    /**
     * simulationStaleSince and simulationStaleArea are written together by markSimulationStale and
     * cleared together by markSimulationCompleted, so both are null or both are set unless the
     * setters are used separately.
     */
    @Column(name = "simulation_stale_since")
    private LocalDateTime simulationStaleSince;

    /**
     * Stored by enum name; a stale projection carries the area of its most recent change.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "simulation_stale_area")
    private ProjectionSimulationChangeArea simulationStaleArea;

    /**
     * Checks every precondition for a run: a non-blank name, a scenario, a start date, a target
     * year not before the start's year, at least one persona and a primary cash member. The null
     * checks come before the comparison, so targetYear is only unboxed once it is known to be set.
     * A target year one below the start year returns false, and an equal year passes.
     */
    public boolean isReadyForSimulation() {
        return name != null && !name.isBlank() &&
               scenario != null &&
               simulationStart != null &&
               targetYear != null &&
               (simulationStart == null || targetYear >= simulationStart.getYear()) &&
               involvedPersonas != null && !involvedPersonas.isEmpty() &&
               primaryCashMember != null;
    }

    public FinancialPlan getFinancialPlan() {
        return financialPlan;
    }

    public void setFinancialPlan(FinancialPlan financialPlan) {
        this.financialPlan = financialPlan;
    }

    public boolean isBaseline() {
        return isBaseline;
    }

    public void setBaseline(boolean baseline) {
        isBaseline = baseline;
    }

    public boolean isTransient() {
        return isTransient;
    }

    /**
     * This flag exists only in memory and is never written to the database.
     */
    public void setTransient(boolean transientFlag) {
        this.isTransient = transientFlag;
    }

    public BigDecimal getWhatIfReturnRate() {
        return whatIfReturnRate;
    }

    public void setWhatIfReturnRate(BigDecimal whatIfReturnRate) {
        this.whatIfReturnRate = whatIfReturnRate;
    }

    public BigDecimal getWhatIfSavingRate() {
        return whatIfSavingRate;
    }

    public void setWhatIfSavingRate(BigDecimal whatIfSavingRate) {
        this.whatIfSavingRate = whatIfSavingRate;
    }

    public Integer getWhatIfRetirementAge() {
        return whatIfRetirementAge;
    }

    public void setWhatIfRetirementAge(Integer whatIfRetirementAge) {
        this.whatIfRetirementAge = whatIfRetirementAge;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Scenario getScenario() {
        return scenario;
    }

    public void setScenario(Scenario scenario) {
        this.scenario = scenario;
    }

    public ProjectionType getType() {
        return type;
    }

    public void setType(ProjectionType type) {
        this.type = type;
    }

    public LocalDate getSimulationStart() {
        return simulationStart;
    }

    public void setSimulationStart(LocalDate simulationStart) {
        this.simulationStart = simulationStart;
    }

    public Integer getTargetYear() {
        return targetYear;
    }

    public void setTargetYear(Integer targetYear) {
        this.targetYear = targetYear;
    }

    public WithdrawalStrategyParameters getWithdrawalParameters() {
        return withdrawalParameters;
    }

    public void setWithdrawalParameters(WithdrawalStrategyParameters params) {
        this.withdrawalParameters = params;
    }

    public Set<Persona> getInvolvedPersonas() {
        return involvedPersonas;
    }

    public void setInvolvedPersonas(Set<Persona> involvedPersonas) {
        this.involvedPersonas = involvedPersonas;
    }

    public Currency getBaseCurrency() {
        return baseCurrency;
    }

    public void setBaseCurrency(Currency baseCurrency) {
        this.baseCurrency = baseCurrency;
    }

    public int getLifeExpectancy() {
        return lifeExpectancy;
    }

    public void setLifeExpectancy(int lifeExpectancy) {
        this.lifeExpectancy = lifeExpectancy;
    }

    public boolean isInflationAdjustedOutput() {
        return inflationAdjustedOutput;
    }

    public void setInflationAdjustedOutput(boolean inflationAdjustedOutput) {
        this.inflationAdjustedOutput = inflationAdjustedOutput;
    }

    public Set<ProjectionPortfolio> getMembers() {
        return members;
    }

    public void setMembers(Set<ProjectionPortfolio> members) {
        this.members = members;
    }

    public Set<ProjectionRealEstate> getRealEstates() {
        return realEstates;
    }

    public void setRealEstates(Set<ProjectionRealEstate> realEstates) {
        this.realEstates = realEstates;
    }

    public Set<ProjectionTargetAllocation> getTargetAllocations() {
        return targetAllocations;
    }

    public void setTargetAllocations(Set<ProjectionTargetAllocation> targetAllocations) {
        this.targetAllocations = targetAllocations;
    }

    public ProjectionPortfolio getPrimaryCashMember() {
        return primaryCashMember;
    }

    public void setPrimaryCashMember(ProjectionPortfolio primaryCashMember) {
        this.primaryCashMember = primaryCashMember;
    }

    // ----- Simulation result metadata -----------------------------------

    public BigDecimal getProbabilityOfSuccess() {
        return probabilityOfSuccess;
    }

    public void setProbabilityOfSuccess(BigDecimal probabilityOfSuccess) {
        this.probabilityOfSuccess = probabilityOfSuccess;
    }

    public LocalDateTime getLastSimulationAt() {
        return lastSimulationAt;
    }

    public void setLastSimulationAt(LocalDateTime lastSimulationAt) {
        this.lastSimulationAt = lastSimulationAt;
    }

    public LocalDateTime getSimulationStaleSince() {
        return simulationStaleSince;
    }

    public void setSimulationStaleSince(LocalDateTime simulationStaleSince) {
        this.simulationStaleSince = simulationStaleSince;
    }

    public ProjectionSimulationChangeArea getSimulationStaleArea() {
        return simulationStaleArea;
    }

    public void setSimulationStaleArea(ProjectionSimulationChangeArea simulationStaleArea) {
        this.simulationStaleArea = simulationStaleArea;
    }

    /**
     * True once at least one run has completed.
     */
    public boolean hasSimulationResult() {
        // Either field counts, so a completion recorded with a null probability but a timestamp
        // still reports a result.
        return lastSimulationAt != null || probabilityOfSuccess != null;
    }

    /** True when an area has changed since the last successful simulation. */
    public boolean isSimulationStale() {
        // Only the timestamp is tested, so an area set on its own does not make the projection
        // stale.
        return simulationStaleSince != null;
    }

    /**
     * Records a successful simulation outcome and bumps
     * {@code lastSimulationAt} to the given {@code at} timestamp. Clears
     * both stale markers in one place so callers can't miss one.
     */
    public void markSimulationCompleted(BigDecimal probability, LocalDateTime at) {
        this.probabilityOfSuccess = probability;
        this.lastSimulationAt = at;
        this.simulationStaleSince = null;
        this.simulationStaleArea = null;
    }

    /**
     * Stamps the projection with a stale marker unless the projection
     * has never been simulated. Keeps "first-ever run pending" distinct
     * from "stale".
     */
    public void markSimulationStale(ProjectionSimulationChangeArea area, LocalDateTime at) {
        if (!hasSimulationResult()) {
            // Never simulated — no result to be stale about.
            return;
        }
        // Each later change overwrites both markers, so simulationStaleSince holds the time of the
        // latest change rather than the first, and the area reflects only the most recent change.
        this.simulationStaleArea = area;
        this.simulationStaleSince = at;
    }

    // ----- Derived views -------------------------------------------------

    /**
     * Sum of every member portfolio's {@link ProjectionPortfolio#getCalculatedStartValue()}.
     * Returns {@link BigDecimal#ZERO} when the Projection has no members.
     */
    public BigDecimal getCalculatedStartValue() {
        if (members == null || members.isEmpty()) {
            return BigDecimal.ZERO;
        }
        // Members whose start value is null are skipped rather than treated as an error; for
        // example, start values 100, null and 50 sum to 150.
        return members.stream()
                .map(ProjectionPortfolio::getCalculatedStartValue)
                .filter(Objects::nonNull)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * Returns the name unchanged, so the label can be null before validation.
     */
    public String getLabel() {
        return name;
    }

    /**
     * Resolves the initial balance for a portfolio within this projection.
     *
     * @param portfolio the portfolio to look up
     * @return its calculated start value, or {@link BigDecimal#ZERO} if absent
     */
    public BigDecimal resolveInitialBalance(ProjectionPortfolio portfolio) {
        if (portfolio == null) {
            return BigDecimal.ZERO;
        }
        // Takes the value straight from the given member, with no lookup in members. A null member
        // or a null start value both give zero, so a member valued at 250 returns 250 and an
        // unvalued one returns 0.
        return portfolio.getCalculatedStartValue() != null
                ? portfolio.getCalculatedStartValue()
                : BigDecimal.ZERO;
    }

}
