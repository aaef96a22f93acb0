/*
 * Regenerates the yearly events stored for a projection's scenario. It picks a primary persona and
 * deletes the scenario's existing events. It then adds one employment income event and one tax
 * event per year, each with a fixed amount, and saves them all in one batch. Nothing is deleted or
 * written when no persona or scenario can be found.
 */
package ch.horizon.finance.service.projection;

import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.model.projection.ProjectionEvent;
import ch.horizon.finance.model.projection.ProjectionEventType;
import ch.horizon.finance.model.simulation.Scenario;
import ch.horizon.finance.repository.projection.ProjectionEventRepository;
import ch.horizon.finance.service.property.AffordabilityService;
import ch.horizon.finance.service.tax.TaxCalculationService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class ProjectionGeneratorService {

    private final ProjectionEventRepository eventRepository;
    private final AffordabilityService affordabilityService;
    private final TaxCalculationService taxCalculationService;

    @Transactional
    public void generateEvents(Projection projection, int years) {
        DemoAccess.checkWriteAllowed();
        Scenario scenario = projection.getScenario();
        // The primary cash member's persona is preferred; otherwise the involved persona with the
        // lowest id is chosen, with personas lacking an id ranked last.
        Persona primaryPersona = projection.getPrimaryCashMember() != null && projection.getPrimaryCashMember().getPersona() != null
                ? projection.getPrimaryCashMember().getPersona()
                : projection.getInvolvedPersonas().stream().filter(Objects::nonNull).min(Comparator.comparingLong(p -> p.getId() != null ? p.getId() : Long.MAX_VALUE)).orElse(null);
        // This return comes before the delete, so existing events are kept when generation cannot
        // run.
        if (primaryPersona == null || scenario == null) return;

        // All events of the scenario are removed first, so a repeated run replaces earlier events
        // instead of adding to them.
        eventRepository.deleteByScenario(scenario);
        List<ProjectionEvent> events = new ArrayList<>();

        // Uses the system date when no simulation start is set.
        LocalDate startDate = projection.getSimulationStart() != null ? projection.getSimulationStart() : LocalDate.now();

        // Fixed placeholder amounts per year
        for (int i = 0; i < years; i++) {
            // With years = 3 the dates are the start date plus 0, 1 and 2 years, giving six
            // events; years of zero or less still clears the old events but adds none.
            LocalDate yearDate = startDate.plusYears(i);
            
            // Simulating Income (e.g., Salary)
            events.add(createEvent(scenario, primaryPersona, ProjectionEventType.INCOME_EMPLOYMENT, yearDate, new BigDecimal("120000")));
            
            // Simulating Tax
            events.add(createEvent(scenario, primaryPersona, ProjectionEventType.EXPENSE_TAX, yearDate, new BigDecimal("25000")));
        }

        eventRepository.saveAll(events);
    }

    /**
     * Copies the scenario's tenant id onto each event so the event is stored under the same tenant
     * as its scenario.
     */
    private ProjectionEvent createEvent(Scenario scenario, Persona persona, ProjectionEventType type, LocalDate date, BigDecimal amount) {
        ProjectionEvent event = new ProjectionEvent();
        event.setTenantId(scenario.getTenantId());
        event.setScenario(scenario);
        event.setPersona(persona);
        event.setEventType(type);
        event.setEventDate(date);
        event.setAmount(amount);
        return event;
    }
}
