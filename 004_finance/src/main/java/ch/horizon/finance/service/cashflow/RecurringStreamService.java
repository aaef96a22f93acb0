/*
 * Keeps recurring cash-flow streams consistent before they are stored, on top of a base service
 * that supplies auditing, security and tenant handling. Single saves, batch saves and editor
 * drafts all follow the same order: first the reference service resolves the stream definitions,
 * then each entity is normalized and validated. Validation normalizes the timing and checks any
 * target portfolio against the projection and the current tenant. It also requires a start date
 * unless a retirement or FIRE trigger is used, and registers the stream's persona on its
 * projection. Lookups by projection fetch relations and can be limited to an explicit tenant id.
 */
package ch.horizon.finance.service.cashflow;

import ch.horizon.core.data.base.exception.BusinessValidationException;
import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.core.data.base.service.BaseEntityAuditSecurityService;
import ch.horizon.core.data.base.specification.BaseSpecifications;
import ch.horizon.core.data.base.util.TenantProvider;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.domain.cashflow.RecurringStreamSearch;
import ch.horizon.finance.model.cashflow.RecurringStream;
import ch.horizon.finance.model.strategy.TimingTriggerType;
import ch.horizon.finance.repository.cashflow.RecurringStreamRepository;
import ch.horizon.finance.service.projection.ProjectionPortfolioReferenceValidator;
import ch.horizon.finance.specification.cashflow.RecurringStreamSpecifications;
import ch.horizon.user.model.User;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RecurringStreamService
		extends BaseEntityAuditSecurityService<User, RecurringStream, RecurringStreamSearch> {

	/**
	 * Resolves the references in stream definitions, one at a time or as a batch. It always runs
	 * before normalizeAndValidate, so the checks see the resolved definitions.
	 */
	private final CashflowReferenceService referenceService;
	private final RecurringStreamRepository repository;
	private final RecurringStreamSpecifications specifications;

	public RecurringStreamService(
			RecurringStreamRepository repository,
			RecurringStreamSpecifications specifications,
			TenantProvider tenantProvider,
			CashflowReferenceService referenceService) {
		super(tenantProvider);
		this.referenceService = referenceService;
		this.repository = repository;
		this.specifications = specifications;
	}

	@Override
	protected BaseRepository<RecurringStream> getBaseRepository() {
		return repository;
	}

	@Override
	protected BaseSpecifications<RecurringStream, RecurringStreamSearch> getBaseSpecifications() {
		return specifications;
	}

	/**
	 * Runs the full save preparation on an editor draft without persisting it. The draft is
	 * mutated in place, and a BusinessValidationException signals a rule violation. The demo write
	 * check comes first, so read-only demo sessions cannot validate drafts either.
	 */
	public void validateEditorDraft(RecurringStream draft) {
		DemoAccess.checkWriteAllowed();
		prepareEntityForSave(draft);
	}

	/**
	 * Hook for saving one entity; batch saves go through prepareEntitiesForSave instead.
	 */
	@Override
	protected void prepareEntityForSave(RecurringStream entity) {
		referenceService.resolve(entity.getDefinition());
		normalizeAndValidate(entity);
	}

	/**
	 * Checks demo write access before the base class saves, and the whole batch runs in one
	 * transaction.
	 */
	@Override
	@Transactional
	public void saveEntities(Collection<RecurringStream> entities) {
		DemoAccess.checkWriteAllowed();
		super.saveEntities(entities);
	}

	@Override
	protected void prepareEntitiesForSave(List<RecurringStream> entities) {
		// Resolves all references in one batch call before any entity is normalized.
		referenceService.resolveAll(entities);
		entities.forEach(this::normalizeAndValidate);
	}

	private void normalizeAndValidate(RecurringStream entity) {
		// A null entity is skipped by every step. The tenant context is required only when a
		// target portfolio is set; otherwise a missing tenant causes no failure here.
		if (entity != null) {
			CashflowTimingNormalizer.normalize(entity.getTiming());
			if (entity.getTargetProjectionPortfolio() != null) {
				Long currentTenantId = getCurrentTenantId()
						.orElseThrow(() -> new IllegalStateException("Cannot save tenant-aware entity: No tenant context available."));
				ProjectionPortfolioReferenceValidator.validate(
						entity.getProjection(),
						entity.getTargetProjectionPortfolio(),
						currentTenantId);
			}
		}

		// A start date may be missing only if either trigger is RETIREMENT or FIRE. For example, a
		// null start date with start trigger RETIREMENT passes, while a null start date with two
		// other trigger types throws the start-missing key.
		if (entity != null && entity.getTiming().getStartDate() == null
				&& entity.getTiming().getStartTriggerType() != TimingTriggerType.RETIREMENT
				&& entity.getTiming().getEndTriggerType() != TimingTriggerType.RETIREMENT
				&& entity.getTiming().getStartTriggerType() != TimingTriggerType.FIRE
				&& entity.getTiming().getEndTriggerType() != TimingTriggerType.FIRE) {
			throw new BusinessValidationException("#recurringstream.validation.start-missing");
		}

		// Adds the persona to the projection's involved personas when it is not already there; the
		// contains check prevents duplicates.
		if (entity != null && entity.getPersona() != null && entity.getProjection() != null
				&& !entity.getProjection().getInvolvedPersonas().contains(entity.getPersona())) {
			entity.getProjection().getInvolvedPersonas().add(entity.getPersona());
		}
	}

	public List<RecurringStream> findAllByProjection(Long projectionId) {
		return findAllByProjection(projectionId, null);
	}

	/**
	 * With a tenant id, this bypasses findAllEntities and queries the repository directly with an
	 * explicit tenant equality filter. Without one, it uses the base service's normal search path.
	 */
	public List<RecurringStream> findAllByProjection(Long projectionId, Long tenantId) {
		RecurringStreamSearch search = new RecurringStreamSearch();
		search.setProjectionId(projectionId);
		search.setFetchRelations(true);

		if (tenantId != null) {
			return getBaseRepository().findAllBy(addTenantFilterToSpecification(bySearch(search), tenantId));
		}
		return findAllEntities(search);
	}

	private Specification<RecurringStream> addTenantFilterToSpecification(Specification<RecurringStream> baseSpec, Long tenantId) {
		// The intersection cast makes the lambda serializable. The filter compares the entity
		// attribute "tenantId", and a null base specification leaves the tenant filter on its own.
		Specification<RecurringStream> tenantSpec = (Specification<RecurringStream> & Serializable) (root, query, builder) ->
				builder.equal(root.get("tenantId"), tenantId);
		return baseSpec == null ? tenantSpec : baseSpec.and(tenantSpec);
	}
}
