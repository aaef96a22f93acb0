package ch.horizon.finance.service.cashflow;

import ch.horizon.core.data.base.exception.BusinessValidationException;
import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.core.data.base.service.BaseEntityAuditSecurityService;
import ch.horizon.core.data.base.specification.BaseSpecifications;
import ch.horizon.core.data.base.util.TenantProvider;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.domain.cashflow.EmploymentIncomeSearch;
import ch.horizon.finance.model.cashflow.EmploymentIncome;
import ch.horizon.finance.model.strategy.TimingTriggerType;
import ch.horizon.finance.repository.cashflow.EmploymentIncomeRepository;
import ch.horizon.finance.service.projection.ProjectionPortfolioReferenceValidator;
import ch.horizon.finance.specification.cashflow.EmploymentIncomeSpecifications;
import ch.horizon.user.model.User;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service for managing employment income entities with tenant-aware security.
 * 
 * <p>Key responsibilities:
 * <ul>
 *   <li>Secure CRUD operations with tenant isolation</li>
 *   <li>Resolution of tenant-owned references before saving</li>
 *   <li>Income timing normalization and validation</li>
 * </ul>
 * 
 * @see EmploymentIncome
 * @see EmploymentIncomeSearch
 * @see EmploymentIncomeSpecifications
 * @see BaseEntityAuditSecurityService
 */
@Service
public class EmploymentIncomeService extends BaseEntityAuditSecurityService<User,EmploymentIncome, EmploymentIncomeSearch> {

	private final CashflowReferenceService referenceService;
	private final EmploymentIncomeRepository repository;
	private final EmploymentIncomeSpecifications specifications;

	/**
	 * Constructor for dependency injection.
	 * 
	 * @param repository the repository for employment income operations
	 * @param specifications the specifications for search operations
	 * @param tenantProvider the provider of the current tenant
	 * @param referenceService the resolver for referenced entities
	 */
	public EmploymentIncomeService(EmploymentIncomeRepository repository, EmploymentIncomeSpecifications specifications, TenantProvider tenantProvider, CashflowReferenceService referenceService) {
		super(tenantProvider);
		this.referenceService = referenceService;
		this.repository = repository;
		this.specifications = specifications;
	}

	/**
	 * Returns the base repository for employment income operations.
	 * 
	 * @return the employment income repository
	 */
	@Override
	protected BaseRepository<EmploymentIncome> getBaseRepository() {
		return repository;
	}

	/**
	 * Returns the base specifications for employment income search operations.
	 * 
	 * @return the employment income specifications
	 */
	@Override
	protected BaseSpecifications<EmploymentIncome, EmploymentIncomeSearch> getBaseSpecifications() {
		return specifications;
	}

	/** Applies editor validation without changing the generic save contract. */
	public void validateEditorDraft(EmploymentIncome draft) {
		// Unlike a plain save, this prepares the draft directly. Its references are resolved in
		// place.
		DemoAccess.checkWriteAllowed();
		prepareEntityForSave(draft);
	}

	/**
	 * Resolves references, then normalizes and validates employment income before saving.
	 * 
	 * @param entity the employment income to prepare
	 */
	@Override
	protected void prepareEntityForSave(EmploymentIncome entity) {
		// resolve covers only the definition, so the pension target is resolved separately here.
		referenceService.resolve(entity.getDefinition());
		if (entity.getPensionFundConfiguration() != null) {
			entity.getPensionFundConfiguration().setTargetProjectionPortfolio(
					referenceService.resolvePortfolio(entity.getPensionFundConfiguration().getTargetProjectionPortfolio()));
		}
		normalizeAndValidate(entity);
	}

	/** Checks demo write access before saving the batch. */
	@Override
	@Transactional
	public void saveEntities(Collection<EmploymentIncome> entities) {
		DemoAccess.checkWriteAllowed();
		super.saveEntities(entities);
	}

	/** Resolves the references of the whole batch, then normalizes and validates each entity. */
	@Override
	protected void prepareEntitiesForSave(List<EmploymentIncome> entities) {
		// resolveAll also resolves pension targets, so the batch path needs no separate pension
		// step.
		referenceService.resolveAll(entities);
		entities.forEach(this::normalizeAndValidate);
	}

	private void normalizeAndValidate(EmploymentIncome entity) {
		if (entity != null) {
			// The timing is expected to be non-null here. normalize accepts null, but the next
			// line dereferences it.
			CashflowTimingNormalizer.normalize(entity.getTiming());
			// A fixed end date overrides activity after retirement.
			if (TimingTriggerType.DATE.equals(entity.getTiming().getEndTriggerType())) {
				entity.getTiming().setActiveAfterRetirement(false);
			}
			var target = entity.getTargetProjectionPortfolio();
			var bvgTarget = entity.getPensionFundConfiguration() != null
					? entity.getPensionFundConfiguration().getTargetProjectionPortfolio() : null;
			// A tenant context is required only when a portfolio target is set. Targets are
			// checked against the current tenant rather than the projection's tenant.
			if (target != null || bvgTarget != null) {
				var currentTenantId = this.getCurrentTenantId().orElseThrow(() -> new IllegalStateException(
						"Cannot save tenant-aware entity: No tenant context available."));
				ProjectionPortfolioReferenceValidator.validate(entity.getProjection(), target, currentTenantId);
				ProjectionPortfolioReferenceValidator.validate(entity.getProjection(), bvgTarget, currentTenantId);
			}
		}
		
		// Mandatory start date unless a retirement or FIRE trigger anchors the schedule
		if (entity != null && entity.getTiming().getStartDate() == null 
				&& entity.getTiming().getStartTriggerType() != TimingTriggerType.RETIREMENT
				&& entity.getTiming().getEndTriggerType() != TimingTriggerType.RETIREMENT
				&& entity.getTiming().getStartTriggerType() != TimingTriggerType.FIRE
				&& entity.getTiming().getEndTriggerType() != TimingTriggerType.FIRE) {
			throw new BusinessValidationException("#recurringstream.validation.start-missing");
		}

		// A retirement end trigger excludes an explicit end date
		if (entity != null && entity.getTiming().getEndTriggerType() == TimingTriggerType.RETIREMENT && entity.getTiming().getEndDate() != null) {
			throw new BusinessValidationException("#recurringstream.validation.enddate-conflict");
		}
		
		// Auto-sync involved personas
		if (entity != null && entity.getPersona() != null && entity.getProjection() != null) {
			// The contains check keeps the persona from being added twice to the projection's
			// involved personas.
			if (!entity.getProjection().getInvolvedPersonas().contains(entity.getPersona())) {
				entity.getProjection().getInvolvedPersonas().add(entity.getPersona());
			}
		}
	}

	public List<EmploymentIncome> findAllByProjection(Long projectionId) {
		return findAllByProjection(projectionId, null);
	}

	public List<EmploymentIncome> findAllByProjection(Long projectionId, Long tenantId) {
		var search = new EmploymentIncomeSearch();
		search.setProjectionId(projectionId);
		search.setFetchRelations(true);

		// With a tenant ID, results are filtered by that tenant rather than by the current
		// context.
		if (tenantId != null) {
			// Use tenant-agnostic query with explicit tenant filtering
			var baseSpec = bySearch(search);
			var tenantSpec = addTenantFilterToSpecification(baseSpec, tenantId);
			return getBaseRepository().findAllBy(tenantSpec);
		}
		return findAllEntities(search);
	}

	/**
	 * Add explicit tenant filter to specification for tenant-agnostic operations.
	 */
	private Specification<EmploymentIncome> addTenantFilterToSpecification(
			Specification<EmploymentIncome> baseSpec, Long tenantId) {
		// The intersection cast makes the lambda Serializable. "tenantId" must match the entity
		// attribute name.
		var tenantSpec = (Specification<EmploymentIncome> & Serializable) (root, query, builder) -> builder.equal(root.get("tenantId"), tenantId);
		return baseSpec != null ? baseSpec.and(tenantSpec) : tenantSpec;
	}

}
