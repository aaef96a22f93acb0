/*
 * Unit test of turning cashflow sources into simulated cashflows and of timing normalisation. A
 * salary stream with a date range and inflation-linked growth, and a one-time car goal, go through
 * the orchestrator's pipeline builder. A mocked simulation context supplies a start date of 1
 * January 2025 and 1 % inflation. The assertions check the name, currency, active months,
 * escalated amounts and sign of each cashflow, and that normalisation clears a date its trigger no
 * longer uses.
 */
package ch.horizon.finance.service.cashflow;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import ch.horizon.finance.dto.simulation.SimulatedCashflow;
import ch.horizon.finance.model.cashflow.CashflowTiming;
import ch.horizon.finance.model.cashflow.RecurringStream;
import ch.horizon.finance.model.cashflow.RecurringStreamType;
import ch.horizon.finance.model.plan.FinancialGoal;
import ch.horizon.finance.model.simulation.SimulationStateContext;
import ch.horizon.finance.model.strategy.TimingTriggerType;
import ch.horizon.finance.service.simulation.FxEngine;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

class CashflowTimingEscalationTest {

    @Test
    void pipelineCashflowsFollowTheirTimingAndEscalate() {
        RecurringStream salary = new RecurringStream();
        salary.setType(RecurringStreamType.INCOME);
        salary.getDefinition().setName("Lohn");
        salary.getDefinition().setAmount(new BigDecimal("1000"));
        schedule(salary.getTiming(), LocalDate.of(2025, 3, 15), LocalDate.of(2026, 6, 30));
        // 1 % scenario inflation combined with 2 % own growth: 3.02 % a year.
        salary.getEscalation().setInflationLinked(true);
        // Growth is given in percent (2 means 2 %) while the context's inflation is a fraction
        // (0.01); 1.01 x 1.02 - 1 = 0.0302.
        salary.getEscalation().setGrowthRate(new BigDecimal("2"));
        FinancialGoal car = new FinancialGoal();
        car.getDefinition().setAmount(new BigDecimal("5000"));
        schedule(car.getTiming(), LocalDate.of(2025, 6, 10), null);
        // Marks the goal as a single payment; its end date was left null.
        car.getTiming().setOneTimeEvent(true);

        // The goal is passed first, yet the income comes out first and the goal last, so the
        // output does not follow source order.
        List<SimulatedCashflow> pipeline = new CashflowOrchestratorService(null, null, null, new FxEngine())
                .buildPipelineFromSources(List.of(car, salary), List.of());
        SimulationStateContext context = mock(SimulationStateContext.class);
        when(context.getStartDate()).thenReturn(LocalDate.of(2025, 1, 1));
        when(context.getInflationRate()).thenReturn(new BigDecimal("0.01"));

        SimulatedCashflow income = pipeline.getFirst();
        SimulatedCashflow goal = pipeline.getLast();
        assertThat(income.name()).isEqualTo("Lohn");
        // No currency was set, so the definition's CHF default comes through as the string CHF.
        assertThat(income.currency()).isEqualTo("CHF");
        // February 2025 lies before the 15 March start.
        assertThat(income.isTimeActive(LocalDate.of(2025, 2, 1), context)).isFalse();
        // Two months after the context start: 1000 x 1.0302^(2/12) = 1004.97.
        assertThat(income.calculateAmount(LocalDate.of(2025, 3, 1), context)).isEqualByComparingTo("1004.97");
        // One full year: 1000 x 1.0302 = 1030.20.
        assertThat(income.calculateAmount(LocalDate.of(2026, 1, 1), context)).isEqualByComparingTo("1030.20");
        // July 2026 lies after the 30 June end.
        assertThat(income.isTimeActive(LocalDate.of(2026, 7, 1), context)).isFalse();
        // A one-time outflow is booked negative, once, in its start month.
        assertThat(goal.calculateAmount(LocalDate.of(2025, 6, 1), context)).isEqualByComparingTo("-5000");
        // The month after the one-time event is inactive even though no end date was set.
        assertThat(goal.isTimeActive(LocalDate.of(2025, 7, 1), context)).isFalse();

        // Dates that no longer match their trigger are dropped before saving.
        CashflowTiming retirement = new CashflowTiming();
        schedule(retirement, LocalDate.of(2040, 1, 1), LocalDate.of(2050, 1, 1));
        // The trigger changes after the dates were set; normalize then clears the start date and
        // keeps the end date, whose trigger is still DATE.
        retirement.setStartTriggerType(TimingTriggerType.RETIREMENT);
        CashflowTimingNormalizer.normalize(retirement);
        assertThat(retirement.getStartDate()).isNull();
        assertThat(retirement.getEndDate()).isEqualTo(LocalDate.of(2050, 1, 1));
    }

    /**
     * Sets DATE triggers at both ends; the end date may be null, as for the car goal.
     */
    private static void schedule(CashflowTiming timing, LocalDate start, LocalDate end) {
        timing.setStartTriggerType(TimingTriggerType.DATE);
        timing.setStartDate(start);
        timing.setEndTriggerType(TimingTriggerType.DATE);
        timing.setEndDate(end);
    }
}
