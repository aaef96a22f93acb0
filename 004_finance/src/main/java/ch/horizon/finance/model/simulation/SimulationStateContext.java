/*
 * Lists what a simulation exposes about the month it is processing: the date range, month index
 * and current date, inflation figures, the scenario and projection, tax state, regulatory
 * parameters and household totals. Methods that take a projectionId answer for that one
 * projection, and the rest apply to the whole month. The interface has only getters and checks and
 * declares no way to change state.
 */
package ch.horizon.finance.model.simulation;

import ch.horizon.finance.dto.simulation.SimulatedProjection;
import ch.horizon.finance.dto.simulation.SimulatedScenario;
import ch.horizon.finance.dto.simulation.SimulationTaxState;
import ch.horizon.finance.dto.simulation.SwissRegulatoryParameters;

import java.math.BigDecimal;
import java.time.LocalDate;

/**
 * Read-only view of the current simulation month used by simulation-owned
 * models while applying monthly state transitions.
 */
public interface SimulationStateContext {

	boolean isLightweightMode();

	BigDecimal getInflationRate();

	int getMonthIndex();

	LocalDate getStartDate();

	LocalDate getEndDate();

	LocalDate getCurrentDate();

	boolean isFirstMonth();

	boolean isRetired(Long projectionId);

	boolean wasRetired(Long projectionId);

	BigDecimal getRetirementDegree(Long projectionId);

	int getAge(Long projectionId);

	int getPreviousAge(Long projectionId);

	boolean isAgeReached(Long projectionId, int age);

	SimulatedScenario getScenario();

	SimulatedProjection getProjection();

	SimulationTaxState getTaxState();

	BigDecimal getMonthlyEmploymentIncome(Long projectionId);

	SwissRegulatoryParameters getRegulatoryParameters();

	BigDecimal getCumulativeInflationFactor();

	BigDecimal getTotalNetWorth();

	BigDecimal getHouseholdInitialRetirementBudget();

	BigDecimal getHouseholdInitialRetirementNetWorthBasis();

	Long getPrimaryCashMemberId();

	boolean isInflationAdjustedOutput();
}
