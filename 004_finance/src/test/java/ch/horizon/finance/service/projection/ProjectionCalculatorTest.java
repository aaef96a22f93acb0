/*
 * Checks the projection calculator on two members: a fully equity portfolio of 60000 and a cash
 * account of 40000. The scenario gives 4 % equity return, 1 % cash interest and 2 % inflation. The
 * calculator is built directly with the system clock and a scenario service whose collaborators
 * are all null. The test reads one point per year from start to target year and compares nominal
 * and inflation-deflated real values with compounded figures.
 */
package ch.horizon.finance.service.projection;

import static org.assertj.core.api.Assertions.assertThat;

import ch.horizon.finance.dto.projection.ProjectionPointDTO;
import ch.horizon.finance.model.market.AssetClass;
import ch.horizon.finance.model.portfolio.AssetAllocationEntry;
import ch.horizon.finance.model.portfolio.Portfolio;
import ch.horizon.finance.model.portfolio.PortfolioType;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.model.projection.ProjectionPortfolio;
import ch.horizon.finance.model.simulation.Scenario;
import ch.horizon.finance.model.simulation.ScenarioAssetParameter;
import ch.horizon.finance.service.simulation.ScenarioService;

import java.math.BigDecimal;
import java.time.Clock;
import java.time.LocalDate;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ProjectionCalculatorTest {

    @Test
    void compoundsTheCapitalWeightedReturnAndDeflatesByScenarioInflation() {
        Scenario scenario = new Scenario();
        // Rates are given in percent, so "2" stands for 2 % a year.
        scenario.setGlobalInflationRate(new BigDecimal("2"));
        scenario.setCashInterestRate(new BigDecimal("1"));
        ScenarioAssetParameter equities = new ScenarioAssetParameter();
        equities.setScenario(scenario);
        equities.setAssetClass(AssetClass.EQUITIES);
        equities.setExpectedReturn(new BigDecimal("4"));
        scenario.getAssetParameters().add(equities);

        Portfolio stocks = new Portfolio();
        stocks.setType(PortfolioType.FREE_ASSETS);
        AssetAllocationEntry allEquities = new AssetAllocationEntry();
        allEquities.setAssetClass(AssetClass.EQUITIES);
        allEquities.setPercentage(new BigDecimal("100"));
        stocks.getAssetAllocations().add(allEquities);
        Portfolio cash = new Portfolio();
        // The cash account has no allocation; the expected figures rely on it earning the cash
        // rate of 1 %.
        cash.setType(PortfolioType.CASH_ACCOUNT);

        Projection projection = new Projection();
        projection.setScenario(scenario);
        projection.setSimulationStart(LocalDate.of(2025, 1, 1));
        projection.setTargetYear(2027);
        // Start values come from calculatedStartValue and sum to 100000, which is the first real
        // value.
        projection.setMembers(Set.of(member(stocks, "60000"), member(cash, "40000")));

        List<ProjectionPointDTO> points = new ProjectionCalculator(Clock.systemUTC(),
                new ScenarioService(null, null, null, null, null)).calculate(projection).getPoints();

        // (60000 * 4 % + 40000 * 1 %) / 100000 = 2.8 % a year; real values deflate by 2 % a year.
        assertThat(points).hasSize(3);
        assertThat(points.getFirst().getRealValue()).isEqualByComparingTo("100000");
        // There are three points: the start and the two following year starts, up to the target
        // year.
        assertThat(points.getLast().getDate()).isEqualTo(LocalDate.of(2027, 1, 1));
        // 100000 × 1.028² = 100000 × 1.056784 = 105678.40.
        assertThat(points.getLast().getNominalValue()).isEqualByComparingTo("105678.40");
        // 105678.40 / 1.02² = 105678.40 / 1.0404 ≈ 101574.78.
        assertThat(points.getLast().getRealValue()).isEqualByComparingTo("101574.78");
    }

    private static ProjectionPortfolio member(Portfolio portfolio, String startValue) {
        ProjectionPortfolio member = new ProjectionPortfolio();
        member.setPortfolio(portfolio);
        member.setCalculatedStartValue(new BigDecimal(startValue));
        return member;
    }
}
