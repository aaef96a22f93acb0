/*
 * Renders personas as a searchable table that switches to cards at narrow widths, with create and
 * link buttons above and unlink and edit actions on each row. The constructor prepares the buttons
 * and a grid whose columns and mobile cards come from PersonaListSupport, then hands both to the
 * inherited initialize. initialize adds search filtering, the empty state and the table-to-card
 * switch. The compact signal it returns then drives the button captions and the link icon. A
 * single personActions helper builds the row actions for both the grid column and the card header.
 */
package ch.horizon.ui.finance.view.consulting.sections;

import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.ui.base.workbench.WorkbenchGridAction;
import ch.horizon.ui.base.workbench.WorkbenchGridActions;
import ch.horizon.ui.base.workbench.mobile.MobileEntityCardDefinition;
import ch.horizon.ui.finance.view.consulting.workflow.ConsultingDataGapTargetResolver;
import ch.horizon.ui.finance.view.consulting.workflow.ConsultingSectionAnchorSupport;
import ch.horizon.ui.finance.view.persona.PersonaListSupport;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridSortOrder;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.function.SignalMapper;

import java.io.Serializable;
import java.time.Clock;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * A compact, tabular persona overview for the Consulting view. Create and link
 * actions sit above the list, while every row offers edit and unlink actions.
 */
public final class ConsultingPersonaList extends ConsultingPlanningList<Persona> {

   /**
    * Creates the list with its create and link actions and per-row actions.
    */
   public ConsultingPersonaList(List<Persona> personas,
                                Function<String, String> text,
                                Runnable linkPerson,
                                Runnable createPerson,
                                Consumer<Persona> editPerson,
                                Consumer<Persona> removePerson) {
      addClassNames("consulting-persona-list", "flow-workbench-content-compact-host");

      // Read once per instance, so in demo mode both buttons and every row action stay disabled
      // for the list's whole lifetime.
      boolean writable = !DemoAccess.isDemo();
      // The intersection cast makes the listener Serializable, so it can be serialized together
      // with the component.
      Button add = new Button(text.apply("personas.create"), VaadinIcon.PLUS.create(),
            (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> createPerson.run());
      Button link = new Button(text.apply("personas.link-existing"), VaadinIcon.LINK.create(),
            (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> linkPerson.run());
      add.setEnabled(writable);
      // With no personas the create button is hidden. initialize receives createPerson as the
      // empty-state action, so creation is offered there instead.
      add.setVisible(!personas.isEmpty());
      link.setEnabled(writable);
      add.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
      // The aria label and tooltip keep the full wording, because the visible caption switches to
      // shorter compact text further down.
      link.setAriaLabel(text.apply("personas.link-existing"));
      link.setTooltipText(text.apply("personas.link-existing"));
      add.setAriaLabel(text.apply("personas.create"));
      add.setTooltipText(text.apply("personas.create"));

      // Passing false turns off automatic bean columns; PersonaListSupport adds the columns
      // instead.
      Grid<Persona> grid = new Grid<>(Persona.class, false);
      grid.addClassName("persona-workbench-main-grid");
      // The locale is supplied lazily through getLocale, and the clock uses the system default
      // zone.
      PersonaListSupport presentation = new PersonaListSupport(this, Clock.systemDefaultZone(), this::getLocale);
      presentation.configureColumns(grid);
      // Uses the same row actions that the mobile card header shows, under the column key actions.
      WorkbenchGridActions.configurePrimaryActionColumn(grid.addComponentColumn(
            (ValueProvider<Persona, Component> & Serializable)
                  (person) -> personActions(person, text, writable, editPerson, removePerson)))
            .setKey("actions");
      // Relies on configureColumns having added a column keyed firstName.
      grid.sort(GridSortOrder.asc(grid.getColumnByKey("firstName")).build());
      MobileEntityCardDefinition<Persona> mobileCards = presentation.mobileCards()
            .withTitleComponent((SerializableFunction<Persona, Component> & Serializable)
                  person -> new Span(person.getLabel()))
            .withHeaderAction((SerializableFunction<Persona, Component> & Serializable)
                  person -> personActions(person, text, writable, editPerson, removePerson))
            .build();

      // 49 is the minimum table width, below which initialize switches to cards. Mobile sort
      // controls stay off, text keys resolve under personas., and link comes before add in the
      // action bar.
      Signal<Boolean> compact = initialize(personas, grid, mobileCards, Persona::getLabel,
            "personas.", text, createPerson, 49, false, link, add);
      // The icon and captions follow the compact signal, so they change whenever the measured
      // width crosses the threshold.
      link.getIcon().bindVisible(compact.map((SignalMapper<Boolean, Boolean> & Serializable)
            isCompact -> !isCompact));
      link.bindText(compact.map((SignalMapper<Boolean, String> & Serializable)
            isCompact -> text.apply(isCompact ? "personas.link.compact" : "personas.link")));
      add.bindText(compact.map((SignalMapper<Boolean, String> & Serializable)
            isCompact -> text.apply(isCompact ? "personas.create.compact" : "personas.create")));
   }

   /**
    * Called for every rendered row and card, so each call builds a new component bound to that
    * persona.
    */
   private static Component personActions(Persona person,
                                          Function<String, String> text,
                                          boolean writable,
                                          Consumer<Persona> editPerson,
                                          Consumer<Persona> removePerson) {
      // Both actions take the writable flag, so demo mode disables unlinking and editing alike.
      Div actions = WorkbenchGridActions.createDirect(List.of(
            new WorkbenchGridAction(
                  VaadinIcon.UNLINK, text.apply("personas.remove"), () -> removePerson.accept(person), writable, true),
            new WorkbenchGridAction(
                  VaadinIcon.ANGLE_RIGHT, text.apply("personas.edit"), () -> editPerson.accept(person), writable, false)));
      // Tags the actions with a data-gap anchor built from "Persona" and the persona id, so
      // data-gap targets can locate this row.
      ConsultingSectionAnchorSupport.addDataGapAnchors(
            actions, ConsultingDataGapTargetResolver.anchorToken("Persona", person.getId()));
      return actions;
   }
}
