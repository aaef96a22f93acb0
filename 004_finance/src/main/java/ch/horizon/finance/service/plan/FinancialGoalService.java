/*
 * Manages financial goals on the shared audited, tenant-aware entity service and prepares each
 * goal in place before saving it. Preparation resolves the cashflow references in the goal's
 * definition and normalizes its timing. It also adds the goal's persona to its projection's
 * involved personas when that persona is missing. prepareEntityForSave handles one goal and
 * prepareEntitiesForSave a list, and validateEditorDraft runs the single-goal preparation without
 * saving. Projection lookups fetch related data and can be limited to an explicit tenant id
 * instead of using findAllEntities.
 */
package ch.horizon.finance.service.plan;

import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.core.data.base.service.BaseEntityAuditSecurityService;
import ch.horizon.core.data.base.specification.BaseSpecifications;
import ch.horizon.core.data.base.util.TenantProvider;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.domain.plan.FinancialGoalSearch;
import ch.horizon.finance.model.plan.FinancialGoal;
import ch.horizon.finance.repository.plan.FinancialGoalRepository;
import ch.horizon.finance.service.cashflow.CashflowReferenceService;
import ch.horizon.finance.service.cashflow.CashflowTimingNormalizer;
import ch.horizon.finance.specification.plan.FinancialGoalSpecifications;
import ch.horizon.user.model.User;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service for {@link FinancialGoal} audited plan-owned goal intent records.
 */
@Service
public class FinancialGoalService
        extends BaseEntityAuditSecurityService<User, FinancialGoal, FinancialGoalSearch>
{

    private final CashflowReferenceService referenceService;
    private final FinancialGoalRepository repository;
    private final FinancialGoalSpecifications specifications;

    public FinancialGoalService(FinancialGoalRepository repository,
                                FinancialGoalSpecifications specifications,
                                TenantProvider tenantProvider,
                                CashflowReferenceService referenceService) {
        super(tenantProvider);
        this.referenceService = referenceService;
        this.repository = repository;
        this.specifications = specifications;
    }

    @Override
    protected BaseRepository<FinancialGoal> getBaseRepository() {
        return repository;
    }

    @Override
    protected BaseSpecifications<FinancialGoal, FinancialGoalSearch> getBaseSpecifications() {
        return specifications;
    }

    /**
     * Checks demo write access and prepares the draft in place. The editor therefore sees resolved
     * references, normalized timing and any error those steps throw, without anything being saved.
     */
    public void validateEditorDraft(FinancialGoal entity) {
        DemoAccess.checkWriteAllowed();
        prepareEntityForSave(entity);
    }

    @Override
    protected void prepareEntityForSave(FinancialGoal entity) {
        referenceService.resolve(entity.getDefinition());
        normalizeAndValidate(entity);
    }

    @Override
    @Transactional
    public void saveEntities(Collection<FinancialGoal> entities) {
        // Write access is checked before delegating, so a demo session is refused before the base
        // batch save starts.
        DemoAccess.checkWriteAllowed();
        super.saveEntities(entities);
    }

    /**
     * References for the whole list are resolved in one resolveAll call, and only then is each
     * goal normalized. The single-goal path instead calls resolve on one definition.
     */
    protected void prepareEntitiesForSave(List<FinancialGoal> entities) {
        referenceService.resolveAll(entities);
        entities.forEach(this::normalizeAndValidate);
    }

    /**
     * Null goals are skipped. The contains check stops a persona already involved in the
     * projection from being added twice, and the projection's collection is changed in place.
     */
    private void normalizeAndValidate(FinancialGoal entity) {
        if (entity != null) {
            CashflowTimingNormalizer.normalize(entity.getTiming());
        }

        if (entity != null && entity.getPersona() != null && entity.getProjection() != null) {
            if (!entity.getProjection().getInvolvedPersonas().contains(entity.getPersona())) {
                entity.getProjection().getInvolvedPersonas().add(entity.getPersona());
            }
        }
    }

    public List<FinancialGoal> findAllByProjection(Long projectionId) {
        return findAllByProjection(projectionId, null);
    }

    /**
     * A null tenant id sends the lookup through findAllEntities. Otherwise the search
     * specification is combined with an equality filter on the tenantId attribute and queried
     * directly on the repository.
     */
    public List<FinancialGoal> findAllByProjection(Long projectionId, Long tenantId) {
        FinancialGoalSearch search = new FinancialGoalSearch();
        search.setProjectionId(projectionId);
        search.setFetchRelations(true);

        if (tenantId != null) {
            return getBaseRepository().findAllBy(addTenantFilterToSpecification(bySearch(search), tenantId));
        } else {
            return findAllEntities(search);
        }
    }

    private Specification<FinancialGoal> addTenantFilterToSpecification(Specification<FinancialGoal> baseSpec, Long tenantId) {
        Specification<FinancialGoal> tenantSpec = (root, query, cb) ->
                cb.equal(root.get("tenantId"), tenantId);
        // When the search yields no specification, the tenant condition is used alone, so this
        // query is never left without a tenant filter.
        return baseSpec != null ? baseSpec.and(tenantSpec) : tenantSpec;
    }
}
