/*
 * Workbench view at route "personas" that lists personas in a grid next to a PersonaForm editor,
 * open to the USER role and shown as a menu entry under the my-finances parent. It is a
 * prototype-scoped Spring bean, so the container hands out a new instance each time one is
 * requested. Column layout, mobile cards and age text come from PersonaListSupport, and the view
 * passes its clock and its getLocale method to it. The grid starts sorted by first name, matching
 * the mobile default sort.
 */
package ch.horizon.ui.finance.view.persona;

import ch.horizon.finance.domain.persona.PersonaSearch;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.service.persona.PersonaService;
import ch.horizon.shell.layout.AdminLayout;
import ch.horizon.ui.base.workbench.FlowWorkbenchEntityView;
import ch.horizon.ui.base.workbench.WorkbenchGridActions;
import ch.horizon.ui.base.workbench.mobile.MobileEntityCardDefinition;
import ch.horizon.ui.finance.form.persona.PersonaForm;
import ch.horizon.ui.finance.view.support.FinanceHeaderIllustration;
import ch.horizon.ui.navigation.MenuEntry;
import ch.horizon.ui.navigation.NavigationService;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridSortOrder;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.io.Serializable;
import java.time.Clock;
import java.util.Optional;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@Route(value = "personas", layout = AdminLayout.class)
@RolesAllowed("USER")
@MenuEntry(icon = VaadinIcon.USERS, titleKey = "persona.view.headertext", order = 10, featureKeys = {
        "FINANCE_BUDGET", "FINANCE_RETIREMENT_PROJECTION", "FINANCE_COCKPIT" },
        parentTitleKey = "finance.layout.menu.my-finances")
public class PersonaView extends FlowWorkbenchEntityView<Persona, Persona, PersonaSearch, PersonaService> {
    private final Clock clock;

    public PersonaView(final PersonaService service,
            final NavigationService navigationService,
            final Clock clock) {
        super(Persona.class, PersonaSearch.class, service, navigationService, "persona");
        // The clock is assigned before initialize() so that anything initialize() sets up can
        // already use it.
        this.clock = clock;
        initialize();
    }

    @Override
    public double getMinimumTableWidthRem() {
        // The three fixed columns take 10 + 7 + 16 = 33rem, which leaves 13rem for the flexible
        // name column and the actions column.
        return 46;
    }

    @Override
    public boolean useCompactIntroduction() {
        return true;
    }

    @Override
    public boolean useFullWidthToolbarRows() {
        return true;
    }

    @Override
    public boolean useReferenceWorkbench() {
        return true;
    }

    @Override
    protected Div createHeader() {
        // The cast assumes the base header is a Div; the illustration and its translated
        // introduction are then added to that same element.
        final var hero = (Div) super.createHeader();
        FinanceHeaderIllustration.addTo(hero, "personas", i18n("hero.introduction"));
        return hero;
    }

    @Override
    protected void configureView() {
        final Grid<Persona> grid = createGrid();
        // The form gets the same clock as the list, so the list and the form use the same date for
        // "today".
        final var form = new PersonaForm(true, this.clock);
        initializeView(grid, form);
        // Sorting is applied after initializeView, once the grid has been set up with the form,
        // and uses the "firstName" key set by PersonaListSupport.
        grid.sort(GridSortOrder.asc(grid.getColumnByKey("firstName")).build());
    }

    @Override
    protected boolean preserveEditorOnFilterReset() {
        return true;
    }

    @Override
    protected String getCollectionCountLabel(final int count) {
        // Only a count of exactly 1 uses the singular key; 0 and all larger counts use
        // "count.many".
        return i18n(count == 1 ? "count.one" : "count.many").params(count).get();
    }

    @Override
    protected void translateView() {
        super.translateView();
        // The actions column is configured again on each translation, after the base class has
        // finished its own translation step.
        WorkbenchGridActions.configureOpenDetailsColumn(getGrid().getColumnByKey("actions"));
        getAddButton().setText(i18n("add").get());
    }

    private Grid<Persona> createGrid() {
        final Grid<Persona> grid = new Grid<>(Persona.class, false);
        grid.addClassName("persona-workbench-main-grid");
        // Passing getLocale as a method reference lets date cells follow the UI locale at render
        // time instead of the locale in use when the grid was built.
        new PersonaListSupport(this, this.clock, this::getLocale).configureColumns(grid);
        WorkbenchGridActions
                .configureOpenDetailsColumn(
                        grid.addComponentColumn((ValueProvider<Persona, Button> & Serializable) person -> WorkbenchGridActions
                                .openDetails(i18n("action.open-details").prefix("finance.").get(), () -> navigate(person))))
                .setKey("actions");
        return grid;
    }

    @Override
    protected java.util.Optional<MobileEntityCardDefinition<Persona>> getMobileCardDefinition() {
        // A separate PersonaListSupport instance is used here, so this card definition shares only
        // the clock and the locale source with the grid.
        return Optional.of(new PersonaListSupport(this, this.clock, this::getLocale).mobileCards()
                .fillAvailableHeight()
                .build());
    }

    private String formatAge(final Persona persona) {
        return new PersonaListSupport(this, this.clock, this::getLocale).formatAge(persona);
    }
}
