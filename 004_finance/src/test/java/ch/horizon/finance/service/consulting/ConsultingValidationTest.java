/*
 * Tests that projection validation separates warnings from blocking diagnostics and that the
 * consulting facade refuses to simulate an invalid projection. A complete projection from the
 * helper, with one stubbed recurring stream, is valid but carries informational codes. A negative
 * debit interest rate, or a projection with nothing set, yields blocking diagnostics.
 */
package ch.horizon.finance.service.consulting;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import ch.horizon.finance.dto.consulting.SimulationRequest;
import ch.horizon.finance.dto.consulting.ValidationDiagnostic;
import ch.horizon.finance.dto.consulting.ValidationResult;
import ch.horizon.finance.model.cashflow.RecurringStream;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.model.projection.ProjectionPortfolio;
import ch.horizon.finance.model.projection.ProjectionType;
import ch.horizon.finance.model.simulation.Scenario;
import ch.horizon.finance.service.cashflow.EmploymentIncomeService;
import ch.horizon.finance.service.cashflow.RecurringStreamService;
import ch.horizon.finance.service.plan.FinancialGoalService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ConsultingValidationTest {

    @Test
    void blockingDiagnosticsDecideWhetherAProjectionMaySimulate() {
        // Only the stream service is stubbed; the employment income and goal service mocks give
        // Mockito's default answers.
        RecurringStreamService streams = mock(RecurringStreamService.class);
        // A DATE start without a date only warns.
        when(streams.findAllByProjection(1L)).thenReturn(List.of(new RecurringStream()));
        ValidationResultFactory factory = new ValidationResultFactory(
                mock(EmploymentIncomeService.class), streams, mock(FinancialGoalService.class));

        // Valid despite warnings: neither the tax-tariff approximation note nor the generic timing
        // warning blocks.
        ValidationResult complete = factory.fromProjection(projection());
        assertThat(complete.isValid()).isTrue();
        assertThat(complete.diagnostics()).extracting(ValidationDiagnostic::code)
                .contains("projection.approximation.tax-tariffs", "timing.validation.generic");

        Projection negativeDebit = projection();
        // Only the debit interest rate differs from the valid projection, so exactly one blocking
        // code appears.
        negativeDebit.getScenario().setDebitInterestRate(new BigDecimal("-1"));
        assertThat(factory.fromProjection(negativeDebit).blockingDiagnostics()).extracting(ValidationDiagnostic::code)
                .containsExactly("scenario.validation.invalid-debit-interest");

        // With no field set, each missing required field is reported under its own field name.
        Projection empty = new Projection();
        ValidationResult missing = factory.fromProjection(empty);
        assertThat(missing.isValid()).isFalse();
        assertThat(missing.blockingDiagnostics()).extracting(ValidationDiagnostic::field)
                .contains("name", "scenario", "simulationStart", "targetYear", "involvedPersonas", "primaryCashMember");

        // The facade refuses to simulate a projection that fails validation.
        DefaultConsultingEngineFacade facade = new DefaultConsultingEngineFacade(
                null, null, null, null, factory, null, null, null);
        // The facade gets an IllegalArgumentException rather than a NullPointerException from its
        // null collaborators, which shows validation runs first.
        assertThatThrownBy(() -> facade.simulateProjection(new SimulationRequest(null, empty), null))
                .isInstanceOf(IllegalArgumentException.class);
    }

    /**
     * Fills exactly the fields the empty case reports as missing; id 1 matches the stubbed stream
     * lookup.
     */
    private static Projection projection() {
        Projection projection = new Projection();
        projection.setId(1L);
        projection.setName("Ruhestand");
        projection.setType(ProjectionType.RETIREMENT);
        projection.setScenario(new Scenario());
        projection.setSimulationStart(LocalDate.of(2025, 1, 1));
        projection.setTargetYear(2040);
        projection.setInvolvedPersonas(Set.of(new Persona()));
        projection.setPrimaryCashMember(new ProjectionPortfolio());
        return projection;
    }
}
