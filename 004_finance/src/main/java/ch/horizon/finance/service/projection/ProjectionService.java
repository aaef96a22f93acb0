/*
 * Manages projections on the tenant-aware audited base service. It fills a default scenario and
 * prepares aggregate references before saving, and loads projections together with chosen
 * associations in bounded batches. It also finds comparison candidates that share a baseline's
 * simulation start and target year, and records finished calculation or risk runs behind an
 * optimistic version check. The saveEntity, saveEntities and saveEditor paths check demo write
 * access and run inside aggregateReferences.withDeferredFlush. The batch loaders rely on later
 * fetch queries filling in instances already loaded within the same read-only transaction.
 */
package ch.horizon.finance.service.projection;

import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.core.data.base.service.BaseEntityAuditSecurityService;
import ch.horizon.core.data.base.specification.BaseSpecifications;
import ch.horizon.core.data.base.util.TenantProvider;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.domain.projection.ProjectionSearch;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.model.projection.WithdrawalStrategyParameters;
import ch.horizon.finance.model.util.ProjectionPersonaResolver;
import ch.horizon.finance.repository.projection.ProjectionRepository;
import ch.horizon.finance.service.simulation.ScenarioService;
import ch.horizon.finance.specification.projection.ProjectionSpecifications;
import ch.horizon.user.model.User;

import jakarta.persistence.EntityNotFoundException;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.orm.ObjectOptimisticLockingFailureException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ProjectionService extends BaseEntityAuditSecurityService<User, Projection, ProjectionSearch> {

    private final ProjectionAggregateReferenceService aggregateReferences;

    private final ProjectionRepository projectionRepository;

    private final ProjectionSpecifications projectionSpecifications;

    private final ScenarioService scenarioService;

    public ProjectionService(
            ProjectionRepository projectionRepository,
            ProjectionSpecifications projectionSpecifications,
            ScenarioService scenarioService,
            TenantProvider tenantProvider,
            ProjectionAggregateReferenceService aggregateReferences) {
        super(tenantProvider);
        this.aggregateReferences = aggregateReferences;
        this.projectionRepository = projectionRepository;
        this.projectionSpecifications = projectionSpecifications;
        this.scenarioService = scenarioService;
    }

    @Override
    protected void prepareEntityForSave(Projection projection) {
        // The base-case scenario is only filled in when none is set. If scenarioService finds no
        // base case, the scenario stays null.
        if (projection.getScenario() == null) {
            scenarioService.findBaseCase().ifPresent(projection::setScenario);
        }
        // Runs on every save, after the scenario default has been applied.
        aggregateReferences.prepare(projection);
    }

    @Override
    protected BaseRepository<Projection> getBaseRepository() {
        return projectionRepository;
    }

    @Override
    protected BaseSpecifications<Projection, ProjectionSearch> getBaseSpecifications() {
        return projectionSpecifications;
    }

    @Transactional(readOnly = true)
    public List<Projection> findForCaseChecks(Collection<Long> ids) {
        // A null or empty selection returns an empty list without running any query.
        if (ids == null || ids.isEmpty()) {
            return List.of();
        }
        // At most 200 ids are allowed, and all must be positive. 201 ids, or a list containing 0,
        // -5 or null, is rejected before any query runs.
        if (ids.size() > 200 || ids.stream().anyMatch(id -> id == null || id <= 0)) {
            throw new IllegalArgumentException("A bounded projection selection is required.");
        }
        // Only this first query's result is returned. It fetches the scenario and the primary cash
        // member, and the later queries add the other associations to these same instances.
        ProjectionSearch search = new ProjectionSearch();
        search.setIds(ids);
        search.setFetchScenario(true);
        search.setFetchPrimaryCashMember(true);
        List<Projection> result = findAllEntities(search);
        // The following queries load further associations into the already loaded instances.
        search = new ProjectionSearch();
        search.setIds(ids);
        search.setFetchMembers(true);
        findAllEntities(search);
        search = new ProjectionSearch();
        search.setIds(ids);
        search.setFetchPersonas(true);
        findAllEntities(search);
        search = new ProjectionSearch();
        search.setIds(ids);
        search.setFetchRealEstates(true);
        findAllEntities(search);
        return result;
    }

    @Transactional(readOnly = true)
    public List<Projection> findComparisonCandidates(Long baselineId, String filter, Pageable page) {
        // The page must be non-null, paged and at most 200 rows. That keeps the id list passed to
        // findForCaseChecks within its own limit of 200.
        if (page == null || page.isUnpaged() || page.getPageSize() > 200) {
            throw new IllegalArgumentException("A bounded projection selection is required.");
        }
        ProjectionSearch search = comparisonSearch(baselineId, filter);
        // A null search means the baseline is missing or has no simulation start. That case
        // returns an empty list without querying.
        if (search == null) {
            return List.of();
        }
        List<Projection> candidates = findAllEntities(search, page).toList();
        if (candidates.isEmpty()) {
            return candidates;
        }
        List<Long> ids = candidates.stream().map(Projection::getId).toList();
        // Loads the scenario, primary cash member, members, personas and real estates into the
        // candidates. The query below then adds target allocations, and the returned list is the
        // same candidate instances.
        findForCaseChecks(ids);
        search = new ProjectionSearch();
        search.setIds(ids);
        search.setFetchTargetAllocations(true);
        findAllEntities(search);
        return candidates;
    }

    @Transactional(readOnly = true)
    public long countComparisonCandidates(Long baselineId, String filter) {
        ProjectionSearch search = comparisonSearch(baselineId, filter);
        // Builds the same criteria as findComparisonCandidates, so the count matches the rows that
        // paging walks through. It returns 0 when there is no usable baseline.
        return search == null ? 0 : countEntity(search);
    }

    private ProjectionSearch comparisonSearch(Long baselineId, String filter) {
        Optional<Projection> baseline = findReference(baselineId);
        if (baseline.isEmpty() || baseline.get().getSimulationStart() == null) {
            return null;
        }
        ProjectionSearch search = new ProjectionSearch();
        // Candidates exclude the baseline itself and must share its simulation start and target
        // year. When the baseline's target year is null, that is signalled to the search through
        // targetYearMissing.
        search.setExcludedId(baselineId);
        search.setSimulationStart(baseline.get().getSimulationStart());
        search.setTargetYear(baseline.get().getTargetYear());
        search.setTargetYearMissing(baseline.get().getTargetYear() == null);
        search.setFilter(filter);
        return search;
    }

    @Transactional(readOnly = true)
    public Optional<Projection> findReference(Long id) {
        // Ids that are null or not positive return empty without touching the repository.
        if (id == null || id <= 0) {
            return Optional.empty();
        }
        ProjectionSearch search = new ProjectionSearch();
        search.setId(id);
        return findOneBy(search);
    }

    @Override
    protected Specification<Projection> getEntitySpecification(Long id) {
        ProjectionSearch search = new ProjectionSearch();
        search.setId(id);
        search.setFetchFinancialPlan(true);
        search.setFetchPersonas(true);
        search.setFetchTargetAllocations(true);
        search.setFetchMembers(true);
        search.setFetchPrimaryCashMember(true);
        search.setFetchAssetAllocations(true);
        search.setFetchRealEstates(true);
        search.setFetchScenario(true);
        return projectionSpecifications.findByCriteria(search);
    }

    @Override
    @Transactional
    public void saveEntity(Projection entity) {
        DemoAccess.checkWriteAllowed();
        // The base save, including prepareEntityForSave, runs inside the deferred-flush scope of
        // aggregateReferences.
        aggregateReferences.withDeferredFlush(() -> super.saveEntity(entity));
    }

    @Transactional
    public Optional<Projection> recordCalculation(
            Projection calculated, int expectedVersion, LocalDateTime completedAt) {
        DemoAccess.checkWriteAllowed();
        // Passing a null probability lets recordCompletion decide whether to keep the stored
        // probability of success.
        return recordCompletion(calculated, expectedVersion, null, completedAt);
    }

    @Transactional
    public Optional<Projection> recordRiskAnalysis(
            Projection calculated, int expectedVersion, BigDecimal probability, LocalDateTime completedAt) {
        DemoAccess.checkWriteAllowed();
        // A risk analysis must carry a probability. A null one throws before the projection is
        // loaded.
        return recordCompletion(calculated, expectedVersion, Objects.requireNonNull(probability), completedAt);
    }

    private Optional<Projection> recordCompletion(
            Projection calculated, int expectedVersion, BigDecimal probability, LocalDateTime completedAt) {
        DemoAccess.checkWriteAllowed();
        // The stored projection is reloaded and compared with the version the calculation was
        // based on. If the calculation ran against version 3 but the row is now at 4, an
        // optimistic locking failure is thrown and nothing is recorded.
        Projection current = getEntity(calculated.getId())
                .orElseThrow(() -> new EntityNotFoundException("Planning not found."));
        if (current.getVersion() != expectedVersion) {
            throw new ObjectOptimisticLockingFailureException(
                    Projection.class, calculated.getId());
        }
        Persona primary = ProjectionPersonaResolver.primaryPersona(current);
        // The effective retirement age is the primary persona's target age, or 65 when that is
        // unset. It is null when there is no primary persona.
        Integer retirementAge = primary == null ? null : (primary.getTargetRetirementAge() != null
                ? primary.getTargetRetirementAge() : 65);
        // Results from what-if runs are not recorded and return empty instead. A what-if run is
        // one with a non-zero return or saving rate, or a what-if retirement age that differs from
        // the effective age. With no target age set, a what-if age of 65 counts as unchanged while
        // 67 does not. With no primary persona, any non-null what-if age counts as different.
        if (!isZero(calculated.getWhatIfReturnRate()) || !isZero(calculated.getWhatIfSavingRate())
                || (calculated.getWhatIfRetirementAge() != null
                && !Objects.equals(calculated.getWhatIfRetirementAge(), retirementAge))) {
            return Optional.empty();
        }
        // A risk run stores its own probability. A plain calculation keeps the existing
        // probability of success, unless the simulation is marked stale, in which case it stores
        // null. A null completedAt throws.
        current.markSimulationCompleted(probability != null ? probability
                : (current.isSimulationStale() ? null : current.getProbabilityOfSuccess()),
                Objects.requireNonNull(completedAt));
        // Goes through the overridden saveEntity, so the demo check and deferred flush apply
        // again.
        saveEntity(current);
        return Optional.of(current);
    }

    private static boolean isZero(BigDecimal value) {
        // A null rate counts as zero, so an unset what-if value does not block recording.
        return value == null || value.signum() == 0;
    }

    @Transactional
    public void saveEditor(Projection draft) {
        DemoAccess.checkWriteAllowed();
        Objects.requireNonNull(draft, "Projection is required.");
        aggregateReferences.withDeferredFlush(() -> {
            // A draft without an id starts from a new Projection. Otherwise the stored entity is
            // loaded, and a missing one throws EntityNotFoundException.
            Projection current = draft.getId() == null
                    ? new Projection()
                    : getEntity(draft.getId()).orElseThrow(() -> new EntityNotFoundException("Projection not found."));
            // The draft must carry the version it was edited from. A stale draft is rejected
            // before any field is copied.
            if (current.getVersion() != draft.getVersion()) {
                throw new ObjectOptimisticLockingFailureException(
                        "Projection changed concurrently.", null);
            }
            // Only the fields copied here come from the draft. Any other state on the stored
            // projection is kept.
            current.setName(draft.getName());
            current.setDescription(draft.getDescription());
            current.setScenario(draft.getScenario());
            current.setFinancialPlan(draft.getFinancialPlan());
            current.setType(draft.getType());
            current.setSimulationStart(draft.getSimulationStart());
            current.setTargetYear(draft.getTargetYear());
            current.setBaseCurrency(draft.getBaseCurrency());
            current.setLifeExpectancy(draft.getLifeExpectancy());
            current.setBaseline(draft.isBaseline());
            current.setInflationAdjustedOutput(draft.isInflationAdjustedOutput());
            current.setPrimaryCashMember(draft.getPrimaryCashMember());
            // The personas are copied into a new set, so the stored projection does not hold the
            // draft's collection. A null set from the draft throws here.
            current.setInvolvedPersonas(new HashSet<>(draft.getInvolvedPersonas()));
            WithdrawalStrategyParameters input = draft.getWithdrawalParameters();
            // A new parameters object is filled field by field instead of reusing the draft's
            // instance. The draft must have withdrawal parameters, or the first getter below
            // fails.
            WithdrawalStrategyParameters parameters = new WithdrawalStrategyParameters();
            parameters.setStrategy(input.getStrategy());
            parameters.setTargetSwrRate(input.getTargetSwrRate());
            parameters.setMinimumCashBuffer(input.getMinimumCashBuffer());
            parameters.setInvestSurplus(input.isInvestSurplus());
            parameters.setRebalancingTolerance(input.getRebalancingTolerance());
            current.setWithdrawalParameters(parameters);
            // Calls the base save directly, because this code is already inside the demo check and
            // the deferred-flush scope.
            super.saveEntity(current);
            // For a new projection, the generated id is written back to the draft so the caller
            // can see it.
            if (draft.getId() == null) {
                draft.setId(current.getId());
            }
        });
    }

    @Override
    @Transactional
    public void saveEntities(Collection<Projection> entities) {
        DemoAccess.checkWriteAllowed();
        aggregateReferences.withDeferredFlush(() -> super.saveEntities(entities));
    }
}
