/*
 * Collects the criteria and loading options for a projection query. The criteria cover ids to
 * include or exclude, scenario, financial plan, simulation start, referenced portfolio, persona,
 * scenario and financial plan ids, a target year, and a base currency. Each criterion is a
 * nullable field read back as Optional, so an unset filter yields Optional.empty(). A separate
 * group of boolean fetch flags, all false by default, says which related data is loaded with each
 * projection. The class only stores values and never checks whether the criteria agree with each
 * other.
 */
package ch.horizon.finance.domain.projection;

import ch.horizon.core.data.base.domain.BaseSearch;
import ch.horizon.core.model.Currency;

import java.time.LocalDate;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

public class ProjectionSearch extends BaseSearch {
  /**
   * Null means there is no id filter. An empty collection is kept distinct from null and comes
   * back as an Optional holding an empty list.
   */
  private Collection<Long> ids;
  /**
   * There are two exclusion criteria, this single id and the name prefix below, and both stay null
   * unless set.
   */
  private Long excludedId;
  private LocalDate simulationStart;
  private Long scenarioId;
  private Long financialPlanId;
  private String excludedNamePrefix;
  /**
   * The referenced-id filters keep the caller's collection as given, without the copy that setIds
   * makes, so later changes to that collection show through the getter.
   */
  private Collection<Long> referencedPortfolioIds;
  private Collection<Long> referencedPersonaIds;
  private Collection<Long> referencedScenarioIds;
  private Collection<Long> referencedFinancialPlanIds;
  /**
   * targetYear and targetYearMissing are independent, so both can be set at once, and nothing here
   * decides which one applies.
   */
  private Integer targetYear;
  private boolean targetYearMissing;

  private Currency baseCurrency;

  /**
   * These are primitive booleans, so every fetch option starts false until its setter turns it on.
   */
  private boolean fetchMembers;
  private boolean fetchMemberPortfolios;
  private boolean fetchPrimaryCashMember;
  private boolean fetchScenario;
  private boolean fetchPersonas;
  private boolean fetchFinancialPlan;
  private boolean fetchRealEstates;
  private boolean fetchAssetAllocations;
  private boolean fetchTargetAllocations;


  public Optional<Collection<Long>> getIds() {
    return Optional.ofNullable(ids);
  }

  /**
   * List.copyOf turns any collection, such as a Set, into an unmodifiable list and throws
   * NullPointerException on a null element. A null argument skips the copy and leaves the filter
   * unset. Example: setIds(null) makes getIds() empty, and setIds(Set.of(4L)) makes it hold [4].
   */
  public void setIds(Collection<Long> ids) {
    this.ids = ids == null ? null : List.copyOf(ids);
  }

  public Optional<Long> getExcludedId() {
    return Optional.ofNullable(excludedId);
  }

  public void setExcludedId(Long excludedId) {
    this.excludedId = excludedId;
  }

  public Optional<LocalDate> getSimulationStart() {
    return Optional.ofNullable(simulationStart);
  }

  public void setSimulationStart(LocalDate simulationStart) {
    this.simulationStart = simulationStart;
  }


  /**
   * This flag is a plain boolean with no Optional wrapper, so it reads false unless set.
   */
  public boolean isTargetYearMissing() {
    return targetYearMissing;
  }

  public void setTargetYearMissing(boolean targetYearMissing) {
    this.targetYearMissing = targetYearMissing;
  }

  public Optional<Long> getScenarioId() {
    return Optional.ofNullable(scenarioId);
  }

  public void setScenarioId(Long scenarioId) {
    this.scenarioId = scenarioId;
  }

  public Optional<Long> getFinancialPlanId() {
    return Optional.ofNullable(financialPlanId);
  }

  public void setFinancialPlanId(Long financialPlanId) {
    this.financialPlanId = financialPlanId;
  }

  public Optional<String> getExcludedNamePrefix() {
    return Optional.ofNullable(excludedNamePrefix);
  }

  public void setExcludedNamePrefix(String excludedNamePrefix) {
    this.excludedNamePrefix = excludedNamePrefix;
  }

  public Optional<Collection<Long>> getReferencedPortfolioIds() {
    return Optional.ofNullable(referencedPortfolioIds);
  }

  /**
   * Stores the reference directly, and passing null clears the filter.
   */
  public void setReferencedPortfolioIds(Collection<Long> referencedPortfolioIds) {
    this.referencedPortfolioIds = referencedPortfolioIds;
  }

  public Optional<Collection<Long>> getReferencedPersonaIds() {
    return Optional.ofNullable(referencedPersonaIds);
  }

  public void setReferencedPersonaIds(Collection<Long> referencedPersonaIds) {
    this.referencedPersonaIds = referencedPersonaIds;
  }

  public Optional<Collection<Long>> getReferencedScenarioIds() {
    return Optional.ofNullable(referencedScenarioIds);
  }

  public void setReferencedScenarioIds(Collection<Long> referencedScenarioIds) {
    this.referencedScenarioIds = referencedScenarioIds;
  }

  public Optional<Collection<Long>> getReferencedFinancialPlanIds() {
    return Optional.ofNullable(referencedFinancialPlanIds);
  }

  public void setReferencedFinancialPlanIds(Collection<Long> referencedFinancialPlanIds) {
    this.referencedFinancialPlanIds = referencedFinancialPlanIds;
  }

  public Optional<Integer> getTargetYear() {
    return Optional.ofNullable(targetYear);
  }

  public void setTargetYear(Integer targetYear) {
    this.targetYear = targetYear;
  }

  /**
   * Empty until a currency is set, because no default currency is chosen here.
   */
  public Optional<Currency> getBaseCurrency() {
    return Optional.ofNullable(baseCurrency);
  }

  public void setBaseCurrency(Currency baseCurrency) {
    this.baseCurrency = baseCurrency;
  }


  public boolean isFetchMembers() {
    return fetchMembers;
  }

  public void setFetchMembers(boolean fetchMembers) {
    this.fetchMembers = fetchMembers;
  }


  public boolean isFetchMemberPortfolios() {
    return fetchMemberPortfolios;
  }

  public void setFetchMemberPortfolios(boolean fetchMemberPortfolios) {
    this.fetchMemberPortfolios = fetchMemberPortfolios;
  }

  public boolean isFetchPrimaryCashMember() {
    return fetchPrimaryCashMember;
  }

  public void setFetchPrimaryCashMember(boolean fetchPrimaryCashMember) {
    this.fetchPrimaryCashMember = fetchPrimaryCashMember;
  }

  public boolean isFetchScenario() {
    return fetchScenario;
  }

  public void setFetchScenario(boolean fetchScenario) {
    this.fetchScenario = fetchScenario;
  }


  public boolean isFetchPersonas() {
    return fetchPersonas;
  }

  public void setFetchPersonas(boolean fetchPersonas) {
    this.fetchPersonas = fetchPersonas;
  }


  public boolean isFetchFinancialPlan() {
    return fetchFinancialPlan;
  }

  public void setFetchFinancialPlan(boolean fetchFinancialPlan) {
    this.fetchFinancialPlan = fetchFinancialPlan;
  }


  public boolean isFetchRealEstates() {
    return fetchRealEstates;
  }

  public void setFetchRealEstates(boolean fetchRealEstates) {
    this.fetchRealEstates = fetchRealEstates;
  }

  public boolean isFetchAssetAllocations() {
    return fetchAssetAllocations;
  }

  public void setFetchAssetAllocations(boolean fetchAssetAllocations) {
    this.fetchAssetAllocations = fetchAssetAllocations;
  }

  public boolean isFetchTargetAllocations() {
    return fetchTargetAllocations;
  }

  public void setFetchTargetAllocations(boolean fetchTargetAllocations) {
    this.fetchTargetAllocations = fetchTargetAllocations;
  }
}
