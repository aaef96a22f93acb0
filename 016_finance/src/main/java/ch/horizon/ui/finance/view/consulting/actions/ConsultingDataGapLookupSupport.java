/*
 * Finds the object a data gap refers to inside a consulting case, returning an empty Optional when
 * the id, the active projection or a match is missing. Personas, portfolio members and real-estate
 * members are searched in lists held by the case. Employment incomes, recurring streams and goals
 * are fetched through a caller-supplied loader keyed by the case's active projection id.
 */
package ch.horizon.ui.finance.view.consulting.actions;

import ch.horizon.core.data.base.model.AbstractBaseEntity;
import ch.horizon.finance.dto.consulting.DataGap;
import ch.horizon.finance.model.cashflow.EmploymentIncome;
import ch.horizon.finance.model.cashflow.RecurringStream;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.plan.FinancialGoal;
import ch.horizon.finance.model.projection.ProjectionPortfolio;
import ch.horizon.finance.model.projection.ProjectionRealEstate;
import ch.horizon.ui.finance.service.consulting.ConsultingCockpitCase;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

public final class ConsultingDataGapLookupSupport {

	private ConsultingDataGapLookupSupport() {
	}

	/**
	 * True when any available persona is not already involved in the case, and a persona without
	 * an id always counts. With involved ids [1,2], available ids [2,3] give true and available
	 * ids [1,2] give false. An empty available list gives false.
	 */
	public static boolean hasLinkablePersonas(ConsultingCockpitCase item, List<Persona> availablePersonas) {
		List<Long> existingIds = item.involvedPersonas().stream()
				.map(AbstractBaseEntity::getId)
				.toList();
		return availablePersonas.stream()
				.anyMatch(persona -> persona.getId() == null || !existingIds.contains(persona.getId()));
	}

	/**
	 * Returns the first involved persona whose id equals personaId, skipping null entries. A null
	 * personaId gives an empty result without reading the case.
	 */
	public static Optional<Persona> findPersona(ConsultingCockpitCase item, Long personaId) {
		if (personaId == null) {
			return Optional.empty();
		}
		return item.involvedPersonas().stream()
				.filter(persona -> persona != null && personaId.equals(persona.getId()))
				.findFirst();
	}

	public static Optional<ProjectionPortfolio> findPortfolioMember(ConsultingCockpitCase item, DataGap dataGap) {
		if (dataGap == null || dataGap.entityId() == null) {
			return Optional.empty();
		}
		// Returns the first member in list order whose own id or whose portfolio's id equals the
		// gap's entity id. A member without a portfolio can still match on its own id.
		return item.portfolioMembers().stream()
				.filter(member -> member != null && (dataGap.entityId().equals(member.getId())
						|| member.getPortfolio() != null && dataGap.entityId().equals(member.getPortfolio().getId())))
				.findFirst();
	}

	public static Optional<EmploymentIncome> findEmploymentIncome(
			ConsultingCockpitCase item,
			Long entityId,
			Function<Long, List<EmploymentIncome>> incomeLoader) {
		// The loader runs only when both ids are present, so it is never called with a null
		// projection id. Every lookup calls the loader again and does not cache the result.
		if (entityId == null || item.activeProjectionId() == null) {
			return Optional.empty();
		}
		return incomeLoader.apply(item.activeProjectionId()).stream()
				.filter(income -> entityId.equals(income.getId()))
				.findFirst();
	}

	public static Optional<RecurringStream> findRecurringStream(
			ConsultingCockpitCase item,
			Long entityId,
			Function<Long, List<RecurringStream>> streamLoader) {
		if (entityId == null || item.activeProjectionId() == null) {
			return Optional.empty();
		}
		return streamLoader.apply(item.activeProjectionId()).stream()
				.filter(stream -> entityId.equals(stream.getId()))
				.findFirst();
	}

	public static Optional<FinancialGoal> findFinancialGoal(
			ConsultingCockpitCase item,
			Long entityId,
			Function<Long, List<FinancialGoal>> goalLoader) {
		if (entityId == null || item.activeProjectionId() == null) {
			return Optional.empty();
		}
		return goalLoader.apply(item.activeProjectionId()).stream()
				.filter(goal -> entityId.equals(goal.getId()))
				.findFirst();
	}

	public static Optional<ProjectionRealEstate> findProjectionRealEstate(ConsultingCockpitCase item, DataGap dataGap) {
		if (dataGap == null || dataGap.entityId() == null) {
			return Optional.empty();
		}
		// Same matching rule as the portfolio lookup, applied to the case's real-estate members
		// and their linked real estate.
		return item.realEstateMembers().stream()
				.filter(member -> member != null && (dataGap.entityId().equals(member.getId())
						|| member.getRealEstate() != null && dataGap.entityId().equals(member.getRealEstate().getId())))
				.findFirst();
	}
}
