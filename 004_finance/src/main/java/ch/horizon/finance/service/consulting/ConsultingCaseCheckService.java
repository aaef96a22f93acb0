/*
 * Checks a page of consulting cases in one read-only pass. It loads the projections for the given
 * ids, builds their validation results in bulk, and then checks for each projection that
 * regulatory parameters exist for its simulation start year. If there is no start date, the
 * current year from the injected clock is used. A missing configuration adds a diagnostic to that
 * projection's result, and the outcome is an immutable map from projection id to case check.
 */
package ch.horizon.finance.service.consulting;

import ch.horizon.finance.dto.consulting.ConsultingCaseCheck;
import ch.horizon.finance.dto.consulting.ValidationResult;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.service.projection.ProjectionService;
import ch.horizon.finance.service.strategy.RegulatoryConfigurationException;
import ch.horizon.finance.service.strategy.RegulatoryParameterProvider;

import java.time.Clock;
import java.time.LocalDate;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ConsultingCaseCheckService {

	private final ProjectionService projections;
	private final ValidationResultFactory validations;
	private final RegulatoryParameterProvider regulatory;
	private final Clock clock;

	public ConsultingCaseCheckService(
			ProjectionService projections,
			ValidationResultFactory validations,
			RegulatoryParameterProvider regulatory,
			Clock clock) {
		this.projections = projections;
		this.validations = validations;
		this.regulatory = regulatory;
		this.clock = clock;
	}

	@Transactional(readOnly = true)
	public Map<Long, ConsultingCaseCheck> checkPage(Collection<Long> ids) {
		// Returns an empty immutable map without any database query when there is nothing to
		// check.
		if (ids == null || ids.isEmpty()) {
			return Map.of();
		}
		List<Projection> page = projections.findForCaseChecks(ids);
		Map<Long, ValidationResult> checks = validations.fromProjections(page);
		// Caches the regulatory lookup per year for this call. Projections starting in 2030, 2030
		// and 2031 cause only two lookups.
		Map<Integer, Optional<RegulatoryConfigurationException>> configuredYears = new HashMap<>();
		Map<Long, ConsultingCaseCheck> result = new LinkedHashMap<>();
		for (Projection projection : page) {
			int year = projection.getSimulationStart() != null
					? projection.getSimulationStart().getYear()
					: LocalDate.now(clock).getYear();
			Optional<RegulatoryConfigurationException> failure = configuredYears.computeIfAbsent(year, this::configured);
			ValidationResult validation = checks.get(projection.getId());
			if (failure.isPresent()) {
				validation = ValidationResultFactory.withMissingRegulatoryConfiguration(validation, failure.get());
			}
			result.put(projection.getId(), ConsultingCaseCheck.from(validation));
		}
		// Map.copyOf gives an immutable map whose iteration order is unspecified, so the page
		// order of the LinkedHashMap is not carried over.
		return Map.copyOf(result);
	}

	/**
	 * Turns the exception into a value so that computeIfAbsent can cache it. computeIfAbsent
	 * stores no null values, so Optional.empty() is what records a successful lookup.
	 */
	private Optional<RegulatoryConfigurationException> configured(int year) {
		try {
			regulatory.getParametersForYear(year);
			return Optional.empty();
		} catch (RegulatoryConfigurationException exception) {
			return Optional.of(exception);
		}
	}
}
