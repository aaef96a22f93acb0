/*
 * Checks ScenarioAssetParameter entities before they are saved through the inherited audit and
 * security base service, and looks them up by scenario and asset class. The save hook rejects a
 * missing asset class, percentages that fail the precision check, and a scenario that is absent or
 * not owned by the current tenant. It then rejects a second parameter for the same scenario and
 * asset class. The lookup method serves both that duplicate check and ScenarioService's
 * per-asset-class rate calculations.
 */
package ch.horizon.finance.service.simulation;

import ch.horizon.core.data.base.domain.EntityReferenceSearch;
import ch.horizon.core.data.base.exception.BusinessValidationException;
import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.core.data.base.service.BaseEntityAuditSecurityService;
import ch.horizon.core.data.base.specification.BaseSpecifications;
import ch.horizon.core.data.base.specification.EntityReferenceSpecifications;
import ch.horizon.core.data.base.util.TenantProvider;
import ch.horizon.finance.domain.simulation.ScenarioAssetParameterSearch;
import ch.horizon.finance.model.market.AssetClass;
import ch.horizon.finance.model.simulation.Scenario;
import ch.horizon.finance.model.simulation.ScenarioAssetParameter;
import ch.horizon.finance.model.simulation.ScenarioAssetParameterValidation;
import ch.horizon.finance.repository.simulation.ScenarioAssetParameterRepository;
import ch.horizon.finance.repository.simulation.ScenarioRepository;
import ch.horizon.finance.specification.simulation.ScenarioAssetParameterSpecifications;
import ch.horizon.user.model.User;

import java.io.Serializable;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ScenarioAssetParameterService
        extends
        BaseEntityAuditSecurityService<User, ScenarioAssetParameter, ScenarioAssetParameterSearch> {

    private final ScenarioAssetParameterRepository repository;
    private final ScenarioAssetParameterSpecifications specifications;
    private final ScenarioRepository scenarioRepository;

    public ScenarioAssetParameterService(final ScenarioAssetParameterRepository repository,
            final ScenarioAssetParameterSpecifications specifications,
            final TenantProvider tenantProvider,
            final ScenarioRepository scenarioRepository) {
        super(tenantProvider);
        this.repository = repository;
        this.specifications = specifications;
        this.scenarioRepository = scenarioRepository;
    }

    @Override
    protected BaseRepository<ScenarioAssetParameter> getBaseRepository() {
        return repository;
    }

    @Override
    protected BaseSpecifications<ScenarioAssetParameter, ScenarioAssetParameterSearch> getBaseSpecifications() {
        return specifications;
    }

    /**
     * Returns empty without querying when either argument is null; otherwise both criteria go into
     * one search, which the inherited findOneBy resolves.
     */
    @Transactional(readOnly = true)
    public Optional<ScenarioAssetParameter> findByScenarioAndAssetClass(final Long scenarioId,
            final AssetClass assetClass) {
        if (scenarioId == null || assetClass == null) {
            return Optional.empty();
        }
        final var search = new ScenarioAssetParameterSearch();
        search.setScenarioId(scenarioId);
        search.setAssetClass(assetClass);
        return findOneBy(search);
    }

    @Override
    protected void prepareEntityForSave(final ScenarioAssetParameter entity) {
        // The field checks come first because they need no database access; the tenant and
        // duplicate checks each issue a query.
        if (entity.getAssetClass() == null) {
            throw new BusinessValidationException("#scenarioassetparameter.form.assetClass.required");
        }
        if (!ScenarioAssetParameterValidation.fitsPercentage(entity.getExpectedReturn())
                || !ScenarioAssetParameterValidation.fitsPercentage(entity.getVolatility())
                || !ScenarioAssetParameterValidation.fitsPercentage(entity.getDividendYield())) {
            throw new BusinessValidationException("#scenarioassetparameter.form.percentage.precision");
        }
        // Optional.orElseThrow without a supplier throws NoSuchElementException, so saving without
        // a current tenant fails before any scenario lookup.
        final Long currentTenantId = getCurrentTenantId().orElseThrow();
        final Scenario providedScenario = entity.getScenario();
        // A scenario without an id, for example one not yet persisted, is rejected with the same
        // message key as a scenario of another tenant.
        if (providedScenario == null || providedScenario.getId() == null) {
            throw new BusinessValidationException("#scenarioassetparameter.form.scenario.invalid");
        }
        // Matches the given scenario id and also requires its tenantId column to equal the current
        // tenant; the intersection cast makes the lambda Serializable. An id that belongs to
        // another tenant finds no row and is reported as invalid.
        final Specification<Scenario> tenantOwnedScenario = new EntityReferenceSpecifications<Scenario>()
                .findByCriteria(new EntityReferenceSearch(Set.of(providedScenario.getId())))
                .and((Specification<Scenario> & Serializable) (root, query, criteriaBuilder) -> criteriaBuilder
                        .equal(root.get("tenantId"), currentTenantId));
        final Scenario validScenario = scenarioRepository.findOneBy(tenantOwnedScenario)
                .orElseThrow(() -> new BusinessValidationException("#scenarioassetparameter.form.scenario.invalid"));
        final Optional<ScenarioAssetParameter> existingParameter = findByScenarioAndAssetClass(
                validScenario.getId(),
                entity.getAssetClass());
        // With Objects.equals, a new entity with a null id clashes with any existing row for the
        // pair, while an update of that same row passes because both ids are equal.
        if (existingParameter.isPresent() && !Objects.equals(existingParameter.get().getId(), entity.getId())) {
            throw new BusinessValidationException("#scenarioassetparameter.form.assetClass.duplicate");
        }
        // Swaps the caller-supplied scenario for the instance loaded under the tenant filter, so
        // the saved reference is the one that passed the check.
        entity.setScenario(validScenario);
    }
}
