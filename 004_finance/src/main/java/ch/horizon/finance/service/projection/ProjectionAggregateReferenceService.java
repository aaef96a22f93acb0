/*
 * Prepares a projection aggregate for saving by checking and then rebinding every reference it
 * holds, in a fixed order: back-references, ownership of already persisted children, loading of
 * outside references, structural checks, and finally the setters. Outside references (scenario,
 * plan, personas, portfolios, snapshots, real estates) are loaded through their services with
 * TenantReferenceResolver.resolveAll and swapped in with resolved. Links between members, such as
 * liquidation targets, reinvestment portfolios and the primary cash member, are matched against
 * the projection's own members list by member. Each failed check in this class throws the
 * EntityNotFoundException built by invalidReference before the setters run. withDeferredFlush lets
 * callers run such work with the EntityManager in COMMIT flush mode.
 */
package ch.horizon.finance.service.projection;

import static ch.horizon.finance.service.TenantReferenceResolver.resolveAll;
import static ch.horizon.finance.service.TenantReferenceResolver.resolved;

import ch.horizon.core.data.base.domain.EntityReferenceSearch;
import ch.horizon.core.data.base.model.BaseEntityAuditSecurity;
import ch.horizon.core.data.base.model.BaseEntityAuditSecurity_;
import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.core.data.base.specification.EntityReferenceSpecifications;
import ch.horizon.core.data.base.util.TenantProvider;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.plan.FinancialPlan;
import ch.horizon.finance.model.portfolio.Portfolio;
import ch.horizon.finance.model.portfolio.PortfolioSnapshot;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.model.projection.ProjectionPortfolio;
import ch.horizon.finance.model.projection.ProjectionPortfolio_;
import ch.horizon.finance.model.projection.ProjectionRealEstate;
import ch.horizon.finance.model.projection.ProjectionRealEstate_;
import ch.horizon.finance.model.projection.ProjectionTargetAllocation;
import ch.horizon.finance.model.projection.ProjectionTargetAllocation_;
import ch.horizon.finance.model.projection.Projection_;
import ch.horizon.finance.model.property.RealEstate;
import ch.horizon.finance.model.simulation.Scenario;
import ch.horizon.finance.repository.projection.ProjectionPortfolioRepository;
import ch.horizon.finance.repository.projection.ProjectionRealEstateRepository;
import ch.horizon.finance.repository.projection.ProjectionTargetAllocationRepository;
import ch.horizon.finance.service.persona.PersonaService;
import ch.horizon.finance.service.plan.FinancialPlanService;
import ch.horizon.finance.service.portfolio.PortfolioReferenceService;
import ch.horizon.finance.service.portfolio.PortfolioSnapshotService;
import ch.horizon.finance.service.property.RealEstateService;
import ch.horizon.finance.service.simulation.ScenarioService;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityNotFoundException;
import jakarta.persistence.FlushModeType;
import jakarta.persistence.metamodel.SingularAttribute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

/** Resolves and validates every reference in one projection graph. */
@Service
@RequiredArgsConstructor
public class ProjectionAggregateReferenceService
{
	/**
	 * Repositories for the three child collections; requireOwnedChildren is the only code here
	 * that uses them.
	 */
	private final ProjectionPortfolioRepository members;
	private final ProjectionRealEstateRepository properties;
	private final ProjectionTargetAllocationRepository allocations;
	private final PortfolioReferenceService portfolioService;
	private final PortfolioSnapshotService snapshotService;
	private final RealEstateService realEstateService;
	private final PersonaService personaService;
	private final ScenarioService scenarioService;
	private final FinancialPlanService planService;
	private final TenantProvider tenantProvider;
	/**
	 * Used only to switch the flush mode in withDeferredFlush.
	 */
	private final EntityManager entityManager;

    /** Defers persistence-context synchronization to commit while the work runs. */
    public void withDeferredFlush(Runnable work)
    {
        // The previous mode is saved and restored in finally, so an exception thrown by the work
        // does not leave the shared EntityManager in COMMIT mode. In COMMIT mode JPA does not
        // require queries run inside the work to flush pending changes first.
        final FlushModeType previous = entityManager.getFlushMode();
        entityManager.setFlushMode(FlushModeType.COMMIT);
        try { work.run(); } finally { entityManager.setFlushMode(previous); }
    }

    /** Validates and rebinds the complete aggregate to references owned by the current tenant. */
	public void prepare(Projection projection)
	{
		// Every child is later stamped with this tenant id, so a missing tenant throws
		// IllegalStateException before any check runs.
		final Long tenant = tenantProvider.getCurrentTenantId().orElseThrow(
			() -> new IllegalStateException("No tenant context available."));
		// Each child must already point at this projection: the same instance passes, otherwise
		// both must share a non-null id. A child with no projection set fails here, even though
		// the loops below would set it.
		projection.getMembers().forEach(item -> requireParent(item.getProjection(), projection));
		projection.getRealEstates().forEach(item -> requireParent(item.getProjection(), projection));
		projection.getTargetAllocations().forEach(item -> requireParent(item.getProjection(), projection));
		// Persisted children must be found under this tenant and this projection id; new children
		// without an id are skipped.
		requireOwnedChildren(projection, tenant, projection.getMembers(), members, ProjectionPortfolio_.projection);
		requireOwnedChildren(projection, tenant, projection.getRealEstates(), properties, ProjectionRealEstate_.projection);
		requireOwnedChildren(projection, tenant, projection.getTargetAllocations(), allocations, ProjectionTargetAllocation_.projection);

		// Optional single references become lists of zero or one element, so resolveAll can handle
		// them like collections.
		final Map<Long, Scenario> scenarios = resolveAll(nullable(projection.getScenario()), scenarioService);
		final Map<Long, FinancialPlan> plans = resolveAll(nullable(projection.getFinancialPlan()), planService);
		final List<Persona> personaReferences = new ArrayList<>(projection.getInvolvedPersonas());
		// Member personas are added to the involved personas so that both groups are resolved in
		// one resolveAll call and share one map.
		projection.getMembers().forEach(item -> personaReferences.add(item.getPersona()));
		final Map<Long, Persona> personas = resolveAll(personaReferences, personaService);
		// Portfolios and real estates are mandatory and fail here with NullPointerException;
		// snapshots and member personas are passed on as they are.
		final Map<Long, Portfolio> portfolios = resolveAll(
			projection.getMembers().stream().map(item -> Objects.requireNonNull(
				item.getPortfolio(), "Portfolio is required.")).toList(), portfolioService);
		final Map<Long, PortfolioSnapshot> snapshots = resolveAll(
			projection.getMembers().stream().map(ProjectionPortfolio::getReferenceSnapshot).toList(), snapshotService);
		final Map<Long, RealEstate> realEstates = resolveAll(
			projection.getRealEstates().stream().map(item -> Objects.requireNonNull(
				item.getRealEstate(), "Real estate is required.")).toList(), realEstateService);

		for (ProjectionPortfolio member : projection.getMembers())
		{
			// member throws if the liquidation target is not part of this projection; a member
			// that names itself as its own target is also rejected.
			if (member(projection, member.getLiquidationTargetMember()) == member)
			{
				throw invalidReference();
			}
			final var snapshot = resolved(member.getReferenceSnapshot(), snapshots);
			// A reference snapshot must belong to the member's own portfolio, compared by id: a
			// member on portfolio 7 with a snapshot of portfolio 9 fails, and so does a snapshot
			// with no portfolio.
			if (snapshot != null && (snapshot.getPortfolio() == null
				|| !Objects.equals(snapshot.getPortfolio().getId(), member.getPortfolio().getId())))
			{
				throw invalidReference();
			}
		}
		// These calls are made only for their exception: reinvestment portfolios and the primary
		// cash member must be members of this projection before anything is changed.
		projection.getRealEstates().forEach(item -> member(projection, item.getReinvestmentPortfolio()));
		member(projection, projection.getPrimaryCashMember());

		projection.setScenario(resolved(projection.getScenario(), scenarios));
		projection.setFinancialPlan(resolved(projection.getFinancialPlan(), plans));
		final Set<Persona> involved = projection.getInvolvedPersonas().stream()
			.map(item -> resolved(item, personas)).collect(Collectors.toSet());
		// The set is replaced in place, and only if resolving changed it, so the projection keeps
		// its own collection instance.
		if (!projection.getInvolvedPersonas().equals(involved))
		{
			projection.getInvolvedPersonas().clear();
			projection.getInvolvedPersonas().addAll(involved);
		}

		// Each child gets the tenant and the back-reference. Links between members are swapped for
		// the matching instance from the members list, so a detached copy with the same id is
		// replaced by the instance being saved.
		for (ProjectionPortfolio member : projection.getMembers())
		{
			member.setTenantId(tenant);
			member.setProjection(projection);
			member.setPortfolio(resolved(member.getPortfolio(), portfolios));
			member.setPersona(resolved(member.getPersona(), personas));
			member.setReferenceSnapshot(resolved(member.getReferenceSnapshot(), snapshots));
			member.setLiquidationTargetMember(member(projection, member.getLiquidationTargetMember()));
		}
		for (ProjectionRealEstate item : projection.getRealEstates())
		{
			item.setTenantId(tenant);
			item.setProjection(projection);
			item.setRealEstate(resolved(item.getRealEstate(), realEstates));
			item.setReinvestmentPortfolio(member(projection, item.getReinvestmentPortfolio()));
		}
		for (ProjectionTargetAllocation item : projection.getTargetAllocations())
		{
			item.setTenantId(tenant);
			item.setProjection(projection);
		}
		projection.setPrimaryCashMember(member(projection, projection.getPrimaryCashMember()));
	}

	/** Checks in batches of 256 that persisted children belong to the tenant and to this projection. */
	private <T extends BaseEntityAuditSecurity<?>> void requireOwnedChildren(Projection projection,
		Long tenant, Collection<T> children, BaseRepository<T> repository,
		SingularAttribute<? super T, Projection> parent)
	{
		// Only distinct non-null ids are kept, so the number of rows found can be compared
		// directly with the batch size.
		final var ids = new ArrayList<>(children.stream().map(T::getId)
			.filter(Objects::nonNull).collect(Collectors.toSet()));
		// A projection without an id cannot own persisted children, so any child id here means a
		// foreign reference.
		if (!ids.isEmpty() && projection.getId() == null)
		{
			throw invalidReference();
		}
		// Batches are limited to EntityReferenceSearch.MAX_IDS; for 600 ids and a limit of 256
		// they hold 256, 256 and 88 ids. An empty id list skips the loop, which also avoids a page
		// size of zero.
		for (int offset = 0; offset < ids.size(); offset += EntityReferenceSearch.MAX_IDS)
		{
			final Set<Long> batch = Set.copyOf(ids.subList(offset,
				Math.min(offset + EntityReferenceSearch.MAX_IDS, ids.size())));
			Specification<T> specification = new EntityReferenceSpecifications<T>()
				.findByCriteria(new EntityReferenceSearch(batch));
			// The id filter is narrowed to rows of this tenant whose parent attribute points at
			// this projection's id.
			specification = specification.and((root, query, builder) -> builder.and(
				builder.equal(root.get(BaseEntityAuditSecurity_.tenantId), tenant),
				builder.equal(root.get(parent).get(Projection_.id), projection.getId())));
			// The page is sized to the batch so that every match fits. One missing, foreign or
			// differently owned id makes the count fall short and fails the whole call.
			if (repository.findAllBy(specification, PageRequest.of(0, batch.size()))
				.getNumberOfElements() != batch.size())
			{
				throw invalidReference();
			}
		}
	}

	private static void requireParent(Projection parent, Projection owner)
	{
		// The same instance always passes; otherwise the owner needs an id and the parent must
		// carry that same id.
		if (parent != owner && (parent == null || owner.getId() == null
			|| !Objects.equals(parent.getId(), owner.getId())))
		{
			throw invalidReference();
		}
	}

	private static ProjectionPortfolio member(Projection projection, ProjectionPortfolio reference)
	{
		if (reference == null)
		{
			return null;
		}
		// A reference with an id matches by id, while one without an id must be the very same
		// instance; the element returned is the one from the list.
		return projection.getMembers().stream()
			.filter(candidate -> candidate == reference
				|| reference.getId() != null && Objects.equals(candidate.getId(), reference.getId()))
			.findFirst().orElseThrow(ProjectionAggregateReferenceService::invalidReference);
	}

	private static <T> List<T> nullable(T reference)
	{
		return reference == null ? List.of() : List.of(reference);
	}

	private static EntityNotFoundException invalidReference()
	{
		// Built but not thrown here, so it can also serve as an orElseThrow supplier; every
		// failure carries the same message.
		return new EntityNotFoundException("Projection reference not found.");
	}
}
