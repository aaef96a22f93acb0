package ch.horizon.finance.dto.simulation.pension;

import ch.horizon.finance.model.pension.BvgContributionMode;

import java.math.BigDecimal;

/**
 * Pure value object describing pension-fund (BVG) participation for a simulation run.
 *
 * @param mode                       contribution mode of the fund
 * @param insuredSalaryBasis         declared insured salary; may be null
 * @param applyCoordination          whether the coordination deduction is applied to the insured salary basis
 * @param bvgRateAge25to34           rate for age bracket 25–34
 * @param bvgRateAge35to44           rate for age bracket 35–44
 * @param bvgRateAge45to54           rate for age bracket 45–54
 * @param bvgRateAge55to65           rate for age bracket 55–65
 * @param targetPortfolioId          asset portfolio backing this fund; may be null
 * @param employerContributionFactor employer share of the contributions
 */
public record SimulatedBvgConfig(
        BvgContributionMode mode,
        BigDecimal insuredSalaryBasis,
        boolean applyCoordination,
        BigDecimal bvgRateAge25to34,
        BigDecimal bvgRateAge35to44,
        BigDecimal bvgRateAge45to54,
        BigDecimal bvgRateAge55to65,
        Long targetPortfolioId,
        BigDecimal employerContributionFactor
) {
}
