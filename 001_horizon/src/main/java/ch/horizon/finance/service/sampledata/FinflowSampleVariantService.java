/*
 * Adds up to two comparison projections to each eligible sample baseline. It clones the baseline,
 * scales its expense stream named "Ferien" by 0.5 or 1.5, and marks the clone and every child row
 * it finds with the sample-data marker. needsCompletion and ensure use the same eligible and
 * missing checks, so a list that needsCompletion reports as complete makes ensure change nothing.
 * The number of variants already present decides which of the two variants ensure creates. Child
 * rows are read in tenant-filtered pages of 100.
 */
package ch.horizon.finance.service.sampledata;

import ch.horizon.core.data.base.model.BaseEntityAuditSecurity;
import ch.horizon.core.data.base.model.BaseEntityAuditSecurity_;
import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.domain.cashflow.EmploymentIncomeSearch;
import ch.horizon.finance.domain.cashflow.RecurringStreamSearch;
import ch.horizon.finance.domain.plan.FinancialGoalSearch;
import ch.horizon.finance.model.cashflow.RecurringStreamType;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.repository.cashflow.EmploymentIncomeRepository;
import ch.horizon.finance.repository.cashflow.RecurringStreamRepository;
import ch.horizon.finance.repository.plan.FinancialGoalRepository;
import ch.horizon.finance.service.projection.ProjectionCloneService;
import ch.horizon.finance.specification.cashflow.EmploymentIncomeSpecifications;
import ch.horizon.finance.specification.cashflow.RecurringStreamSpecifications;
import ch.horizon.finance.specification.plan.FinancialGoalSpecifications;
import ch.horizon.user.model.User;

import jakarta.persistence.EntityManager;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Slice;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Adds two labelled vacation-budget comparison variants to the sample baselines. Repeated calls only create the
 * variants that are still missing.
 */
@Service
public class FinflowSampleVariantService {

	/**
	 * Name of the first variant, created at index 0 with factor 0.5.
	 */
	static final String NAME = "Halbes Ferienbudget";
	/**
	 * Name of the second variant, created at index 1 with factor 1.5.
	 */
	static final String SECOND_NAME = "Mehr Ferienbudget";

	private final ProjectionCloneService clones;
	private final EntityManager entityManager;
	private final RecurringStreamRepository streams;
	private final EmploymentIncomeRepository incomes;
	private final FinancialGoalRepository goals;

	public FinflowSampleVariantService(ProjectionCloneService clones, EntityManager entityManager,
			RecurringStreamRepository streams, EmploymentIncomeRepository incomes, FinancialGoalRepository goals) {
		this.clones = clones;
		this.entityManager = entityManager;
		this.streams = streams;
		this.incomes = incomes;
		this.goals = goals;
	}

	/** Non-transactional check whether any sample baseline still lacks its comparison variants. */
	boolean needsCompletion(Long tenantId, List<Projection> plans) {
		// A baseline counts as incomplete only when it passes every eligibility test and fewer
		// than two non-baseline projections share its financial plan.
		return plans.stream().anyMatch(plan -> eligible(tenantId, plan) && missing(plan, plans));
	}

	/**
	 * Creates all missing comparison variants of the existing demo baselines and marks every copied row. Returns true
	 * only when data was changed.
	 */
	@Transactional
	public boolean ensure(User user, List<Projection> plans) {
		DemoAccess.checkWriteAllowed();
		// Throws NullPointerException when the user's tenant has no id; every plan and child row
		// is later compared against this id.
		Long tenantId = Objects.requireNonNull(user.getTenant().getId());
		boolean changed = false;
		for (Projection baseline : plans) {
			if (!eligible(tenantId, baseline) || !missing(baseline, plans)) {
				continue;
			}
			// Starts at the number of existing variants, so one existing variant gives index 1,
			// and only "Mehr Ferienbudget" with factor 1.5 is created; zero gives both.
			for (long index = variantCount(baseline, plans); index < 2; index++) {
				createVariant(tenantId, baseline, index == 0 ? NAME : SECOND_NAME, new BigDecimal(index == 0 ? "0.5" : "1.5"),
						index == 0 ? "halbiertes Ferienbudget" : "um 50 Prozent erhöhtes Ferienbudget");
			}
			// Reached only after the loop ran at least once, because missing guaranteed a count
			// below 2.
			changed = true;
		}
		return changed;
	}

	private void createVariant(Long tenantId, Projection baseline, String name, BigDecimal factor, String description) {
		// Pending changes are written first, so cloning by id reads the current state, including a
		// variant created in the previous iteration.
		entityManager.flush();
		// Reloads the baseline from the database after the flush.
		entityManager.refresh(baseline);
		Projection variant = clones.cloneProjection(baseline.getId(), name, false);
		variant.setDescription("Fiktive Vergleichsvariante: " + description + " bei sonst gleichen Annahmen.");
		FinanceSampleDataMarker.mark(variant);
		variant.getMembers().forEach(FinanceSampleDataMarker::mark);
		variant.getRealEstates().forEach(FinanceSampleDataMarker::mark);
		variant.getTargetAllocations().forEach(FinanceSampleDataMarker::mark);

		RecurringStreamSearch streamSearch = new RecurringStreamSearch();
		streamSearch.setProjectionId(variant.getId());
		// Only EXPENSE streams named exactly "Ferien" are scaled, e.g. 4000 × 0.5 = 2000.0. The
		// new amount is written to the definition, and all other streams are only marked.
		markChildren(tenantId, streams, new RecurringStreamSpecifications().findByCriteria(streamSearch), stream -> {
			if (stream.getType() == RecurringStreamType.EXPENSE && "Ferien".equals(stream.getName())) {
				stream.getDefinition().setAmount(stream.getAmount().multiply(factor));
			}
		});

		EmploymentIncomeSearch incomeSearch = new EmploymentIncomeSearch();
		incomeSearch.setProjectionId(variant.getId());
		// Incomes and goals get no edit; the empty consumers leave them marked only.
		markChildren(tenantId, incomes, new EmploymentIncomeSpecifications().findByCriteria(incomeSearch),
				income -> {
				});
		FinancialGoalSearch goalSearch = new FinancialGoalSearch();
		goalSearch.setProjectionId(variant.getId());
		markChildren(tenantId, goals, new FinancialGoalSpecifications().findByCriteria(goalSearch), goal -> {
		});
	}

	private boolean eligible(Long tenantId, Projection plan) {
		// Requires a marked baseline whose own tenant and marked financial plan's tenant both
		// equal the user's tenant, and one of two fixed sample names; the null check protects the
		// later getTenantId call.
		return tenantId.equals(plan.getTenantId()) && FinanceSampleDataMarker.isMarked(plan) && plan.isBaseline()
				&& plan.getFinancialPlan() != null && tenantId.equals(plan.getFinancialPlan().getTenantId())
				&& FinanceSampleDataMarker.isMarked(plan.getFinancialPlan())
				&& ("Familie Keller".equals(plan.getName()) || "Peter und Claudia Keller".equals(plan.getName()));
	}

	private boolean missing(Projection baseline, List<Projection> plans) {
		return variantCount(baseline, plans) < 2;
	}

	private long variantCount(Projection baseline, List<Projection> plans) {
		// Counts any non-baseline projection of the same tenant and financial plan, whatever its
		// name or marker. Callers have already ensured the baseline's financial plan is not null.
		return plans.stream().filter(plan -> !plan.isBaseline() && plan.getFinancialPlan() != null
				&& baseline.getTenantId().equals(plan.getTenantId())
				&& baseline.getFinancialPlan().getId().equals(plan.getFinancialPlan().getId())).count();
	}

	/**
	 * Visits every row matching the given specification within the tenant, marks it, then applies
	 * the edit.
	 */
	@SuppressWarnings("unchecked")
	private <T extends BaseEntityAuditSecurity<User>> void markChildren(Long tenantId,
			BaseRepository<T> repository, Specification<T> specification, Consumer<T> edit) {
		int page = 0;
		boolean more;
		do {
			// The intersection cast makes the lambda Serializable as well as a Specification.
			Specification<T> tenant = (Specification<T> & Serializable) (root, query,
					cb) -> cb.equal(root.get(BaseEntityAuditSecurity_.tenantId), tenantId);
			// Post-increment makes the first request page 0. Sorting by id keeps page boundaries
			// stable while paging.
			Slice<T> rows = repository.findAllBy(tenant.and(specification), PageRequest.of(page++, 100, Sort.by("id")));
			rows.forEach(row -> {
				FinanceSampleDataMarker.mark(row);
				edit.accept(row);
			});
			// Stops after the first slice that reports no further page, so an empty first page
			// ends the loop at once.
			more = rows.hasNext();
		} while (more);
	}
}
