/*
 * Loads one cashflow source of a planning into an editor draft and saves an edited draft back onto
 * the stored entity. load and save both go through find, which fetches the saved entity by ID
 * through the service for its concrete type and rejects it unless it belongs to the given
 * planning. save first checks the version that load handed out, then validates the draft through
 * its type's service. It then copies the draft onto the stored entity with CashflowEditorCopies,
 * saves that entity and marks the planning's cashflow simulation stale, using the injected clock.
 */
package ch.horizon.finance.service.cashflow;

import ch.horizon.core.data.base.model.AbstractBaseEntity;
import ch.horizon.core.data.base.model.BaseEntity;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.domain.cashflow.EmploymentIncomeSearch;
import ch.horizon.finance.domain.cashflow.RecurringStreamSearch;
import ch.horizon.finance.domain.plan.FinancialGoalSearch;
import ch.horizon.finance.model.cashflow.CashflowSource;
import ch.horizon.finance.model.cashflow.EmploymentIncome;
import ch.horizon.finance.model.cashflow.RecurringStream;
import ch.horizon.finance.model.plan.FinancialGoal;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.model.projection.ProjectionSimulationChangeArea;
import ch.horizon.finance.service.plan.FinancialGoalService;
import ch.horizon.finance.service.projection.ProjectionService;

import java.time.Clock;
import java.time.LocalDateTime;
import java.util.Objects;

import org.springframework.orm.ObjectOptimisticLockingFailureException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Planning-scoped read and save boundary for the dedicated cashflow editor. */
@Service
public class PlanningCashflowEditorService {
	private final EmploymentIncomeService incomes;
	private final RecurringStreamService streams;
	private final FinancialGoalService goals;
	private final ProjectionService projections;
	private final Clock clock;

	public PlanningCashflowEditorService(EmploymentIncomeService incomes, RecurringStreamService streams,
			FinancialGoalService goals, ProjectionService projections, Clock clock) {
		this.incomes = incomes;
		this.streams = streams;
		this.goals = goals;
		this.projections = projections;
		this.clock = clock;
	}

	/** Editor input with its parent planning and the saved version. */
	public record EditorData(Projection planning, CashflowSource draft, int version) {
	}

	@Transactional(readOnly = true)
	public EditorData load(Long planningId, CashflowSource requested) {
		var planning = projections.getEntity(planningId).orElseThrow(IllegalArgumentException::new);
		var source = find(planningId, requested);
		// The editor gets a copy, so edits to it don't reach the loaded entity until save applies
		// them. The version returned here is the one save later expects.
		return new EditorData(planning, CashflowEditorCopies.draft(source), ((AbstractBaseEntity) source).getVersion());
	}

	private CashflowSource find(Long planningId, CashflowSource requested) {
		Long id = ((BaseEntity) requested).getId();
		// A requested source without an ID counts as a new cashflow: it is returned as is, with no
		// lookup and no planning check.
		if (id == null) {
			return requested;
		}
		CashflowSource source;
		if (requested instanceof EmploymentIncome) {
			var search = new EmploymentIncomeSearch();
			search.setId(id);
			search.setFetchRelations(true);
			source = incomes.findOneBy(search).orElseThrow(IllegalArgumentException::new);
		} else if (requested instanceof RecurringStream) {
			var search = new RecurringStreamSearch();
			search.setId(id);
			search.setFetchRelations(true);
			source = streams.findOneBy(search).orElseThrow(IllegalArgumentException::new);
		} else if (requested instanceof FinancialGoal) {
			var search = new FinancialGoalSearch();
			search.setId(id);
			search.setFetchRelations(true);
			source = goals.findOneBy(search).orElseThrow(IllegalArgumentException::new);
		} else {
			throw new IllegalArgumentException("Unsupported cashflow editor type.");
		}
		// The stored entity must point at the requested planning. One with no projection, or with
		// another projection, is rejected with the same exception type as a missing entity.
		if (source.getDefinition().getProjection() == null
				|| !Objects.equals(planningId, source.getDefinition().getProjection().getId())) {
			throw new IllegalArgumentException("Cashflow is not available in this planning.");
		}
		return source;
	}

	@Transactional
	public Projection save(Long planningId, CashflowSource draft, int expectedVersion) {
		DemoAccess.checkWriteAllowed();
		var planning = projections.getEntity(planningId).orElseThrow(IllegalArgumentException::new);
		var current = find(planningId, draft);
		// Optimistic check against the version handed out by load. For example, if load returned 3
		// and another save has since moved the entity to 4, this save fails. For a new cashflow,
		// current is the draft itself, so the draft's own version is compared.
		if (((AbstractBaseEntity) current).getVersion() != expectedVersion) {
			throw new ObjectOptimisticLockingFailureException("Cashflow changed concurrently.", null);
		}
		// The draft is bound to the loaded planning before validation. Validation runs before
		// apply, so a rejected draft leaves the stored entity unchanged.
		draft.getDefinition().setProjection(planning);
		if (draft instanceof EmploymentIncome draftIncome) {
			incomes.validateEditorDraft(draftIncome);
		} else if (draft instanceof RecurringStream draftStream) {
			streams.validateEditorDraft(draftStream);
		} else if (draft instanceof FinancialGoal draftGoal) {
			goals.validateEditorDraft(draftGoal);
		}
		CashflowEditorCopies.apply(draft, current);
		if (current instanceof EmploymentIncome currentIncome) {
			incomes.saveEntity(currentIncome);
		} else if (current instanceof RecurringStream currentStream) {
			streams.saveEntity(currentStream);
		} else if (current instanceof FinancialGoal currentGoal) {
			goals.saveEntity(currentGoal);
		}
		// Marks the cashflow area stale and saves the planning within the same transaction as the
		// cashflow save.
		planning.markSimulationStale(ProjectionSimulationChangeArea.CASHFLOWS, LocalDateTime.now(clock));
		projections.saveEntity(planning);
		return planning;
	}
}
