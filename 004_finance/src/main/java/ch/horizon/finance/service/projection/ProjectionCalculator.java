/*
 * Turns a projection into a yearly series of nominal and inflation-adjusted values. The two
 * calculate overloads first resolve a start date and then a target year. The target year is either
 * explicit or derived from persona birth dates and life expectancy. The summed member start values
 * are then compounded at one capital-weighted return rate. Scenario percentages become fractions
 * with ten decimal places before use, and output values are rounded to the base currency's default
 * scale.
 */
package ch.horizon.finance.service.projection;

import ch.horizon.finance.dto.projection.ProjectionPointDTO;
import ch.horizon.finance.dto.projection.ProjectionResultDTO;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.model.projection.ProjectionPortfolio;
import ch.horizon.finance.service.simulation.ScenarioService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Clock;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class ProjectionCalculator {

    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);
    private final Clock clock;
    private final ScenarioService scenarioService;

    public ProjectionCalculator(Clock clock, ScenarioService scenarioService) {
        this.clock = clock;
        this.scenarioService = scenarioService;
    }

    /**
     * Falls back to today's date from the injected clock when the projection has no simulation
     * start.
     */
    public ProjectionResultDTO calculate(Projection projection) {
        LocalDate startDate = projection.getSimulationStart() != null ? projection.getSimulationStart() : LocalDate.now(clock);
        return calculate(projection, startDate);
    }

    public ProjectionResultDTO calculate(Projection projection, LocalDate startDate) {
        List<ProjectionPointDTO> points = new ArrayList<>();
        BigDecimal inflationRate = getInflationRate(projection);

        // Without an explicit target year the horizon is derived from the personas; see
        // calculateDefaultEndYear.
        int targetYear = projection.getTargetYear() != null
                ? projection.getTargetYear()
                : calculateDefaultEndYear(projection, startDate);

        // A target year before the start year makes this negative and the loop adds no points,
        // while an equal year yields exactly one point.
        int years = targetYear - startDate.getYear();

        // Every output value uses this scale: the base currency's default scale, or 2 when no
        // currency is set.
        int outputScale = projection.getBaseCurrency() != null ? projection.getBaseCurrency().getDefaultScale() : 2;

        // Inflation compounds as powers of (1 + rate), built up one multiplication per year in
        // cumulativeInflationFactor.
        BigDecimal inflationMultiplier = BigDecimal.ONE.add(inflationRate);
        BigDecimal cumulativeInflationFactor = BigDecimal.ONE;

        // One blended rate applies to all members and is computed once before the loop.
        BigDecimal totalReturnRate = calculateWeightedAverageReturn(projection);

        // Runs years + 1 times because both the start year and the target year get a point; start
        // year Y with target Y+2 gives three points.
        for (int i = 0; i <= years; i++) {
            if (i > 0) {
                // Skipped for i = 0 so the first point's real value equals its nominal value; at
                // year i the factor is (1 + inflation)^i.
                cumulativeInflationFactor = cumulativeInflationFactor.multiply(inflationMultiplier);
            }

            LocalDate currentDate = startDate.plusYears(i);
            // The nominal value is start capital times (1 + return)^i, rounded to the output scale
            // before the real value is derived from it.
            BigDecimal nominalValue = calculateInitialCapital(projection)
                    .multiply(BigDecimal.ONE.add(totalReturnRate).pow(i))
                    .setScale(outputScale, RoundingMode.HALF_UP);

            // Capital 1000 with 5 percent return and 2 percent inflation gives, at i = 2, nominal
            // 1102.50 and real 1102.50 / 1.0404 = 1059.69.
            BigDecimal realValue = nominalValue.divide(cumulativeInflationFactor, outputScale, RoundingMode.HALF_UP);

            points.add(ProjectionPointDTO.builder()
                    .date(currentDate)
                    .nominalValue(nominalValue)
                    .realValue(realValue)
                    .build());
        }

        // The flag is only passed through; nominal and real values are both filled whatever its
        // value.
        return ProjectionResultDTO.builder()
                .points(points)
                .inflationAdjusted(projection.isInflationAdjustedOutput())
                .build();
    }

    /**
     * Picks the latest year in which any persona with a birth date reaches the projection's life
     * expectancy; birth year B with life expectancy 90 gives B + 90.
     */
    private int calculateDefaultEndYear(Projection projection, LocalDate startDate) {
        if (projection.getInvolvedPersonas() == null || projection.getInvolvedPersonas().isEmpty()) {
            // Without personas the horizon is thirty years past the start year.
            return startDate.getYear() + 30; // Fallback
        }
        
        int maxEndYear = startDate.getYear();
        int lifeExpectancy = projection.getLifeExpectancy();

        for (Persona persona : projection.getInvolvedPersonas()) {
            if (persona.getBirthDate() != null) {
                int endYear = persona.getBirthDate().getYear() + lifeExpectancy;
                if (endYear > maxEndYear) {
                    maxEndYear = endYear;
                }
            }
        }

        // Keeps the horizon at least one year past the start, even when no persona has a birth
        // date or every one would already be past the life expectancy.
        return Math.max(maxEndYear, startDate.getYear() + 1);
    }

    private BigDecimal getInflationRate(Projection projection) {
        BigDecimal rate = BigDecimal.ZERO;
        if (projection.getScenario() != null && projection.getScenario().getGlobalInflationRate() != null) {
            rate = projection.getScenario().getGlobalInflationRate();
        }
        // Scenario rates are percentages, so 2 becomes 0.0200000000; a missing scenario or rate
        // means zero inflation.
        return rate.divide(HUNDRED, 10, RoundingMode.HALF_UP);
    }

    private BigDecimal calculateWeightedAverageReturn(Projection projection) {
        // With no scenario there are no return assumptions, so capital stays flat.
        if (projection.getScenario() == null) {
            return BigDecimal.ZERO;
        }

        if (projection.getMembers().isEmpty()) {
            // Without members, the scenario's cash interest rate serves as the return rate, or
            // zero if it is unset.
            BigDecimal rate = projection.getScenario().getCashInterestRate() != null 
                    ? projection.getScenario().getCashInterestRate() 
                    : BigDecimal.ZERO;
            return rate.divide(HUNDRED, 10, RoundingMode.HALF_UP);
        }

        BigDecimal totalCapital = calculateInitialCapital(projection);
        // Guards the division at the end; zero total capital means zero weighted return.
        if (totalCapital.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }

        BigDecimal weightedReturnSum = BigDecimal.ZERO;
        for (ProjectionPortfolio member : projection.getMembers()) {
            // Members without a start value carry no weight, which matches their exclusion from
            // totalCapital.
            if (member.getCalculatedStartValue() == null) {
                continue;
            }
            // The scenario service supplies each member portfolio's return as a percentage, which
            // is converted to a fraction on the next line.
            BigDecimal portfolioReturn = scenarioService.getEffectiveReturn(member.getPortfolio(), projection.getScenario());
            BigDecimal portfolioReturnDec = portfolioReturn.divide(HUNDRED, 10, RoundingMode.HALF_UP);
            weightedReturnSum = weightedReturnSum.add(member.getCalculatedStartValue().multiply(portfolioReturnDec));
        }

        // Capital-weighted mean: 60000 at 5 percent and 40000 at 2 percent give (3000 + 800) /
        // 100000 = 0.038.
        return weightedReturnSum.divide(totalCapital, 10, RoundingMode.HALF_UP);
    }

    private BigDecimal calculateInitialCapital(Projection projection) {
        if (projection.getMembers() == null || projection.getMembers().isEmpty()) {
            return BigDecimal.ZERO;
        }
        // Sums the members' start values and skips nulls; with no members the sum is zero.
        return projection.getMembers().stream()
                .map(ProjectionPortfolio::getCalculatedStartValue)
                .filter(val -> val != null)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }
}
