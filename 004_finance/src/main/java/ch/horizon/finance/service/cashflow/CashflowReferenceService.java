/*
 * Replaces the projection, persona and target portfolio references of cashflow definitions, and
 * the pension-fund target portfolio of employment income in the batch case, with the entities
 * returned by TenantReferenceResolver. Each portfolio target is checked against the resolved
 * projection before anything is written back. resolve handles one definition with individual
 * lookups. resolveAll gathers the references of a whole collection, resolves each kind in one
 * batch call and then looks up the result for each source. resolvePortfolio is the
 * single-portfolio lookup that resolve uses and that employment income saving also calls for its
 * pension target.
 */
package ch.horizon.finance.service.cashflow;

import ch.horizon.finance.model.cashflow.CashflowDefinition;
import ch.horizon.finance.model.cashflow.CashflowSource;
import ch.horizon.finance.model.cashflow.EmploymentIncome;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.model.projection.ProjectionPortfolio;
import ch.horizon.finance.service.TenantReferenceResolver;
import ch.horizon.finance.service.persona.PersonaService;
import ch.horizon.finance.service.projection.ProjectionPortfolioReferenceValidator;
import ch.horizon.finance.service.projection.ProjectionPortfolioService;
import ch.horizon.finance.service.projection.ProjectionService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Optional;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

/** Resolves draft-owned foreign keys inside the current tenant context. */
@Service
@RequiredArgsConstructor
public class CashflowReferenceService {
	private final ProjectionService projectionService;
	private final PersonaService personaService;
	private final ProjectionPortfolioService portfolioService;

	public void resolve(CashflowDefinition definition) {
		// The method reference is cast to an explicit lookup function, whereas the persona and
		// portfolio calls pass their service itself.
		var projection = TenantReferenceResolver.resolve(definition.getProjection(),
				(Function<Long, Optional<Projection>>) projectionService::findReference);
		Persona persona = TenantReferenceResolver.resolve(definition.getPersona(), personaService);
		var target = resolvePortfolio(definition.getTargetProjectionPortfolio());
		// Validation runs before any setter, so when it throws, the definition keeps its
		// unresolved references. The tenant ID comes from the resolved projection and is null when
		// there is no projection.
		ProjectionPortfolioReferenceValidator.validate(projection, target, projection == null ? null : projection.getTenantId());
		definition.setProjection(projection);
		definition.setPersona(persona);
		definition.setTargetProjectionPortfolio(target);
	}

	/** Resolves and validates the references of all given sources in one batch. */
	public void resolveAll(Collection<? extends CashflowSource> sources) {
		var definitions = sources.stream().map(CashflowSource::getDefinition).toList();
		// The list is copied into a mutable ArrayList because the pension-fund targets of
		// employment incomes are appended below, so one batch call resolves both kinds of
		// portfolio.
		var targets = new ArrayList<ProjectionPortfolio>(definitions.stream()
				.map(CashflowDefinition::getTargetProjectionPortfolio).toList());
		for (var source : sources) {
			if (source instanceof EmploymentIncome income && income.getPensionFundConfiguration() != null) {
				targets.add(income.getPensionFundConfiguration().getTargetProjectionPortfolio());
			}
		}
		var projections = TenantReferenceResolver.resolveAll(definitions.stream()
				.map(CashflowDefinition::getProjection).toList(), projectionService);
		var personas = TenantReferenceResolver.resolveAll(definitions.stream()
				.map(CashflowDefinition::getPersona).toList(), personaService);
		var portfolios = TenantReferenceResolver.resolveAll(targets, portfolioService);
		// Every source is validated in this pass before the write pass below, so a failure on any
		// source leaves every definition in the batch unchanged. The pension target is checked
		// against the same projection as the definition's own target.
		for (var source : sources) {
			var definition = source.getDefinition();
			var projection = TenantReferenceResolver.resolved(definition.getProjection(), projections);
			var target = TenantReferenceResolver.resolved(
					definition.getTargetProjectionPortfolio(), portfolios);
			ProjectionPortfolioReferenceValidator.validate(projection, target, projection == null ? null : projection.getTenantId());
			if (source instanceof EmploymentIncome income && income.getPensionFundConfiguration() != null) {
				var bvg = TenantReferenceResolver.resolved(
						income.getPensionFundConfiguration().getTargetProjectionPortfolio(), portfolios);
				ProjectionPortfolioReferenceValidator.validate(projection, bvg, projection == null ? null : projection.getTenantId());
			}
		}
		for (var source : sources) {
			var definition = source.getDefinition();
			definition.setProjection(TenantReferenceResolver.resolved(definition.getProjection(), projections));
			definition.setPersona(TenantReferenceResolver.resolved(definition.getPersona(), personas));
			definition.setTargetProjectionPortfolio(TenantReferenceResolver.resolved(
					definition.getTargetProjectionPortfolio(), portfolios));
			if (source instanceof EmploymentIncome income && income.getPensionFundConfiguration() != null) {
				income.getPensionFundConfiguration().setTargetProjectionPortfolio(TenantReferenceResolver.resolved(
						income.getPensionFundConfiguration().getTargetProjectionPortfolio(), portfolios));
			}
		}
	}

	public @Nullable ProjectionPortfolio resolvePortfolio(@Nullable ProjectionPortfolio reference) {
		return TenantReferenceResolver.resolve(reference, portfolioService);
	}
}
