/*
 * Serves the "real-estates" route to USER-role users as a workbench of real estate records: a
 * sortable grid, a side form editor and a mobile card layout. configureView builds the grid
 * columns and a RealEstateForm whose owner picker reads personas through PersonaService, passes
 * both to initializeView, then fixes the column widths and sorts by name. The grid and the mobile
 * card share the owner and amount renderers and the same sort keys. Both search builders set
 * fetchOwner, so the owner label shown in the grid and on the cards can be read from the loaded
 * records.
 */
package ch.horizon.ui.finance.view.property;

import ch.horizon.core.model.Currency;
import ch.horizon.finance.domain.persona.PersonaSearch;
import ch.horizon.finance.domain.property.RealEstateSearch;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.property.RealEstate;
import ch.horizon.finance.service.persona.PersonaService;
import ch.horizon.finance.service.property.RealEstateService;
import ch.horizon.shell.layout.AdminLayout;
import ch.horizon.ui.base.util.FormatUtil;
import ch.horizon.ui.base.workbench.FlowWorkbenchEntityView;
import ch.horizon.ui.base.workbench.WorkbenchGridActions;
import ch.horizon.ui.base.workbench.mobile.MobileEntityCardDefinition;
import ch.horizon.ui.finance.form.property.RealEstateForm;
import ch.horizon.ui.finance.view.support.FinanceHeaderIllustration;
import ch.horizon.ui.navigation.MenuEntry;
import ch.horizon.ui.navigation.NavigationService;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.ColumnTextAlign;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridSortOrder;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.data.provider.SortDirection;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.SerializableSupplier;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Optional;

import org.springframework.context.annotation.Scope;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes the Spring container build a new instance for each bean lookup instead of
 * sharing one; the menu entry sits under the "my finances" parent and is tied to the
 * FINANCE_COCKPIT feature key.
 */
@Component
@Scope("prototype")
@Route(value = "real-estates", layout = AdminLayout.class)
@RolesAllowed({"USER"})
@MenuEntry(
		icon = VaadinIcon.HOME,
		titleKey = "finance.layout.menu.real-estates",
		order = 35,
		featureKey = "FINANCE_COCKPIT",
		parentTitleKey = "finance.layout.menu.my-finances"
)
public class RealEstateView
        extends FlowWorkbenchEntityView<RealEstate, RealEstate, RealEstateSearch, RealEstateService> {

    // Used only to build the owner data provider for the form's owner picker.
    private final PersonaService personaService;

    public RealEstateView(RealEstateService realEstateService,
                          PersonaService personaService,
                          NavigationService navigationService) {
        super(RealEstate.class, RealEstateSearch.class, realEstateService, navigationService, "realestate");
        // Assigned before initialize() runs, so any overridden hook that initialize() calls
        // already sees the service.
        this.personaService = personaService;
        initialize();
    }

    public boolean useReferenceWorkbench() {
        return true;
    }

    // Four of the columns take fixed base widths of 14 + 10 + 10.5 + 10.5 = 45rem, so 52rem leaves
    // room for the actions column.
    public double getMinimumTableWidthRem() {
        return 52.0;
    }

    protected boolean preserveEditorOnFilterReset() {
        return true;
    }

    // Only exactly 1 uses the singular key; 0 and every other count use "count.many".
    protected String getCollectionCountLabel(int count) {
        return i18n(count == 1 ? "count.one" : "count.many").params(count).get();
    }

    @Override
    protected Div createHeader() {
        // The cast relies on the base header being a Div.
        Div hero = (Div) super.createHeader();
        FinanceHeaderIllustration.addTo(hero, "real-estates", i18n("hero.introduction"));
        return hero;
    }

    @Override
    protected void translateView() {
        super.translateView();
        // Reapplies the actions-column setup and the add-button label whenever the view is
        // translated, so both use the current language.
        WorkbenchGridActions.configureOpenDetailsColumn(getGrid().getColumnByKey("actions"));
        getAddButton().setText(i18n("add").get());
    }

    protected void configureView() {
        Grid<RealEstate> grid = new Grid<>(RealEstate.class);
        grid.addClassName("realestate-workbench-main-grid");
        // Grid(Class) creates a column for each bean property; these are dropped so only the
        // columns added below are shown.
        grid.removeAllColumns();

        // Shows getLabel but sorts on the "name" property, the same key the mobile card uses as
        // its default sort.
        grid.addColumn((ValueProvider<RealEstate, String>) RealEstate::getLabel)
                .setKey("name")
                .setSortProperty("name")
                .setHeader(i18n("grid.name").prefix("realestate.view.").get())
                .setSortable(true);
        // Not sortable; a record without an owner gets a null cell value.
        grid.addColumn((ValueProvider<RealEstate, String>) this::formatOwner)
                .setKey("owner")
                .setHeader(i18n("grid.owner").prefix("realestate.view.").get());
        grid.addComponentColumn((ValueProvider<RealEstate, Span>) this::createMarketValue)
                .setKey("marketValue")
                .setSortProperty("marketValue")
                .setHeader(i18n("grid.marketValue").prefix("realestate.view.").get())
                .setTextAlign(ColumnTextAlign.END)
                .setSortable(true);
        grid.addComponentColumn((ValueProvider<RealEstate, Span>) this::createMortgageAmount)
                .setKey("mortgageAmount")
                .setSortProperty("mortgageAmount")
                .setHeader(i18n("grid.mortgageAmount").prefix("realestate.view.").get())
                .setTextAlign(ColumnTextAlign.END)
                .setSortable(true);
        // Each row gets a button that navigates to that record's detail view.
        WorkbenchGridActions.configureOpenDetailsColumn(grid.addComponentColumn(
                        (ValueProvider<RealEstate, Button>) item -> WorkbenchGridActions.openDetails(
                                i18n("open").get(),
                                () -> navigate(item)))
                .setKey("actions"));

        // Owner choices come from PersonaService through PersonaSearch queries, ordered by first
        // name.
        DataProvider<Persona, String> ownerDataProvider = createDataProvider(
                personaService,
                PersonaSearch::new,
                Sort.by("firstName")
        );
        RealEstateForm form = new RealEstateForm(ownerDataProvider, true);
        initializeView(grid, form);
        configureGridColumnWidths(grid);
        // Default ascending name sort, matching the mobile card's defaultSort.
        grid.sort(GridSortOrder.asc(grid.getColumnByKey("name")).build());
    }

    private void configureGridColumnWidths(Grid<RealEstate> grid) {
        // Name and owner share spare width 2:1, while the two amount columns keep their 10.5rem
        // (flex grow 0).
        grid.getColumnByKey("name").setAutoWidth(false).setWidth("14rem").setFlexGrow(2);
        grid.getColumnByKey("owner").setAutoWidth(false).setWidth("10rem").setFlexGrow(1);
        grid.getColumnByKey("marketValue").setAutoWidth(false).setWidth("10.5rem").setFlexGrow(0);
        grid.getColumnByKey("mortgageAmount").setAutoWidth(false).setWidth("10.5rem").setFlexGrow(0);
    }

    protected Optional<MobileEntityCardDefinition<RealEstate>> getMobileCardDefinition() {
        // The intersection casts make each lambda and method reference Serializable, so the card
        // definition can be serialized together with the view.
        return Optional.of(MobileEntityCardDefinition.builder((SerializableFunction<RealEstate, String> & Serializable) RealEstate::getLabel)
                .withTitleComponent((SerializableFunction<RealEstate, com.vaadin.flow.component.Component> & Serializable)
                        realEstate -> WorkbenchGridActions.mobileIdentity(new Span(realEstate.getLabel())))
                .addFullWidthTextField((SerializableSupplier<String> & Serializable)
                                () -> i18n("grid.owner").prefix("realestate.view.").get(),
                        (SerializableFunction<RealEstate, String> & Serializable) this::formatOwner)
                .addComponentField((SerializableSupplier<String> & Serializable)
                                () -> i18n("grid.marketValue").prefix("realestate.view.").get(),
                        (SerializableFunction<RealEstate, com.vaadin.flow.component.Component> & Serializable)
                                this::createMarketValue)
                .addComponentField((SerializableSupplier<String> & Serializable)
                                () -> i18n("grid.mortgageAmount").prefix("realestate.view.").get(),
                        (SerializableFunction<RealEstate, com.vaadin.flow.component.Component> & Serializable)
                                this::createMortgageAmount)
                .addSortOption("name",
                        (SerializableSupplier<String> & Serializable)
                                () -> i18n("grid.name").prefix("realestate.view.").get())
                .addSortOption("marketValue",
                        (SerializableSupplier<String> & Serializable)
                                () -> i18n("grid.marketValue").prefix("realestate.view.").get())
                .addSortOption("mortgageAmount",
                        (SerializableSupplier<String> & Serializable)
                                () -> i18n("grid.mortgageAmount").prefix("realestate.view.").get())
                .defaultSort("name", SortDirection.ASCENDING)
                .showSummaryLabels()
                .summaryFieldLimit(3)
                .flatRows()
                .fillAvailableHeight()
                .build());
    }

    // Null when the record has no owner, in the grid and on the mobile card alike.
    private String formatOwner(RealEstate realEstate) {
        return Optional.ofNullable(realEstate.getOwner())
                .map(Persona::getLabel)
                .orElse(null);
    }

    private Span createMarketValue(RealEstate realEstate) {
        return createAmount(realEstate.getMarketValue(), realEstate.getCurrency());
    }

    private Span createMortgageAmount(RealEstate realEstate) {
        return createAmount(realEstate.getMortgageAmount(), realEstate.getCurrency());
    }

    // Amounts are formatted through FormatUtil.createSensitiveAmount; whenever the formatted text
    // is blank, a "-" is shown instead, so the cell is never empty.
    private Span createAmount(BigDecimal amount, Currency currency) {
        Span value = FormatUtil.createSensitiveAmount(amount, currency);
        if (value.getText().isBlank()) {
            value.setText("-");
        }
        return value;
    }

    @Override
    protected RealEstateSearch getSearchById(Long id) {
        RealEstateSearch search = super.getSearchById(id);
        // Loads the owner with the record opened in the editor, so its owner is filled in.
        search.setFetchOwner(true);
        return search;
    }

    @Override
    protected RealEstateSearch getSearchGrid() {
        RealEstateSearch search = super.getSearchGrid();
        // Grid rows also load their owner, which formatOwner reads for every row and card.
        search.setFetchOwner(true);
        return search;
    }
}
