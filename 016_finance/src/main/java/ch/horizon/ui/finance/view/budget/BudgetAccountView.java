/*
 * Lists budget accounts in a workbench grid with an editor form, an active/archived/all status
 * filter, a suggestions dialog and archive or restore actions. The status signal is the shared
 * state: the toolbar choice writes it, getSearchGrid turns it into the search's archived flag, and
 * an effect reloads the list when it changes. Toolbar setup depends on call order, because
 * addToolbarComponentsPrefix must create the filter bar before createToolbar adjusts its column
 * span. Archiving goes through a confirm dialog and the reference service, then closes the editor
 * and reloads; write denials and conflicts only show a notification.
 */
package ch.horizon.ui.finance.view.budget;

import ch.horizon.core.data.base.exception.DemoWriteDeniedException;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.domain.budget.BudgetAccountSearch;
import ch.horizon.finance.model.budget.BudgetAccount;
import ch.horizon.finance.service.budget.BudgetAccountService;
import ch.horizon.finance.service.budget.BudgetReferenceService;
import ch.horizon.shell.layout.AdminLayout;
import ch.horizon.ui.base.dialog.ConfirmDialog;
import ch.horizon.ui.base.util.BadgeUtil;
import ch.horizon.ui.base.util.IconTextRenderer;
import ch.horizon.ui.base.workbench.FlowWorkbenchEntityView;
import ch.horizon.ui.base.workbench.WorkbenchChoiceFilter;
import ch.horizon.ui.base.workbench.WorkbenchChoiceFilterBar;
import ch.horizon.ui.base.workbench.WorkbenchGridActions;
import ch.horizon.ui.base.workbench.mobile.MobileEntityCardDefinition;
import ch.horizon.ui.finance.dialog.budget.BudgetAccountSuggestionsDialog;
import ch.horizon.ui.finance.form.budget.BudgetAccountForm;
import ch.horizon.ui.finance.view.support.FinanceHeaderIllustration;
import ch.horizon.ui.navigation.MenuEntry;
import ch.horizon.ui.navigation.NavigationService;
import ch.horizon.ui.util.NotificationUtil;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.badge.Badge;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridSortOrder;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.data.provider.SortDirection;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.SerializableSupplier;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.function.EffectAction;
import com.vaadin.flow.signals.function.ValueSupplier;
import com.vaadin.flow.signals.local.ValueSignal;

import jakarta.annotation.security.RolesAllowed;
import jakarta.persistence.EntityNotFoundException;

import java.io.Serializable;
import java.util.Optional;

import org.springframework.context.annotation.Scope;
import org.springframework.dao.ConcurrencyFailureException;
import org.springframework.stereotype.Component;

/**
 * Budget geawante Konten und ihre Lebenszyklen verwalten.
 */
@Component
@Scope("prototype")
@Route(value = "budget-accounts", layout = AdminLayout.class)
@RolesAllowed("USER")
@MenuEntry(
        icon = VaadinIcon.PIGGY_BANK,
        titleKey = "finance.layout.menu.budget-accounts",
        order = 17,
        featureKey = "FINANCE_BUDGET",
        parentTitleKey = "finance.layout.menu.budget")
public class BudgetAccountView
        extends FlowWorkbenchEntityView<BudgetAccount, BudgetAccount, BudgetAccountSearch, BudgetAccountService> {

    /**
     * Created in addToolbarComponentsPrefix and read in createToolbar, so it is null until the
     * base toolbar has been built.
     */
    private WorkbenchChoiceFilterBar choiceFilters;

    /**
     * Serves the editor form, the suggestions dialog and the archive toggle.
     */
    private final BudgetReferenceService references;

    /**
     * Holds "active", "archived" or "all"; "active" is the default and the state that counts as no
     * extra filter.
     */
    private final ValueSignal<String> status = new ValueSignal<>("active");

    public BudgetAccountView(BudgetAccountService service, BudgetReferenceService references, NavigationService navigation) {
        super(BudgetAccount.class, BudgetAccountSearch.class, service, navigation, "budget-account");
        this.references = references;
        // Runs before the effect is registered, so the grid and toolbar exist when the first
        // reload is triggered.
        initialize();
        // Reading status.get() makes the effect depend on the status signal; the reload runs
        // untracked so signals read inside updateList do not become further dependencies of this
        // effect.
        Signal.effect(this, (EffectAction & Serializable) () -> {
            status.get();
            Signal.untracked((ValueSupplier<Void> & Serializable) () -> {
                updateList();
                return null;
            });
        });
    }

    /**
     * Layout flags read by the workbench base class to choose its reference-table variant.
     */
    @Override
    public boolean useReferenceWorkbench() {
        return true;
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
    public double getMinimumTableWidthRem() {
        return 44.0D;
    }

    @Override
    protected boolean preserveEditorOnFilterReset() {
        return true;
    }

    @Override
    protected Div createHeader() {
        // The cast relies on the base header being a Div; the illustration and its introduction
        // text are appended to it.
        Div header = (Div) super.createHeader();
        FinanceHeaderIllustration.addTo(header, "accounts", i18n("hero.introduction"));
        return header;
    }

    @Override
    protected void configureView() {
        Grid<BudgetAccount> grid = new Grid<>(BudgetAccount.class, false);
        // Accounts without an icon fall back to the wallet icon; otherwise the stored icon value
        // is mapped through BudgetIconSupport.
        grid.addColumn(IconTextRenderer.create(value -> value.getIcon() == null
                        ? VaadinIcon.WALLET
                        : BudgetIconSupport.icon(value.getIcon()), BudgetAccount::getLabel))
                .setKey("name")
                .setSortable(true)
                .setWidth("14rem")
                .setFlexGrow(2);
        grid.addColumn((ValueProvider<BudgetAccount, String> & Serializable) BudgetAccount::getDescription)
                .setKey("description")
                .setWidth("17rem")
                .setFlexGrow(1);
        // Archived accounts get a contrast badge and active ones a success badge, labelled from
        // the same i18n keys the mobile card uses.
        grid.addComponentColumn((ValueProvider<BudgetAccount, Badge> & Serializable) value ->
                        BadgeUtil.createBadge(i18n(value.isArchived() ? "archived" : "active").get(),
                                value.isArchived() ? BadgeUtil.BadgeStyle.CONTRAST : BadgeUtil.BadgeStyle.SUCCESS))
                .setKey("status")
                .setWidth("7rem")
                .setFlexGrow(0);
        // Each row gets a button that navigates to that account's details.
        WorkbenchGridActions.configureOpenDetailsColumn(grid.addComponentColumn(
                        (ValueProvider<BudgetAccount, com.vaadin.flow.component.Component> & Serializable) value ->
                                WorkbenchGridActions.openDetails(
                                        i18n("action.open-details").prefix("finance.").get(),
                                        () -> navigate(value)))
        ).setKey("actions");

        // The form receives changeArchive as its callback, so archive and restore from the editor
        // go through the confirm dialog below.
        initializeView(grid, new BudgetAccountForm(references, this::changeArchive));
        // Starts the grid sorted by name ascending, matching the mobile card's default sort.
        grid.sort(GridSortOrder.asc(grid.getColumnByKey("name")).build());

    }

    @Override
    protected boolean showWorkbenchToolbarWhenEmpty() {
        return true;
    }

    @Override
    protected void configureReferenceHeaderActions(Div actions) {
        Button suggestions = new Button(VaadinIcon.LIGHTBULB.create());
        i18n("suggestions.open").bindText(suggestions);
        suggestions.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
        // Disabled for demo users.
        suggestions.setEnabled(!DemoAccess.isDemo());
        // Opened only after the unsaved-changes check, so pending edits in the editor are handled
        // first.
        suggestions.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event ->
                runAfterUnsavedChangesCheck(() -> new BudgetAccountSuggestionsDialog(references,
                        references.existingAccountSuggestions(), () -> {
                    // After the dialog's callback, the view returns to the default status with
                    // empty search text and reloads the list.
                    status.set("active");
                    getFilterText().clear();
                    updateList();
                }).open()));
        // Registered as a persistent context action of the workbench.
        setPersistentWorkbenchContextAction(suggestions);
    }

    @Override
    protected Div createToolbar() {
        // The filter bar must already be attached to a FormLayout by addToolbarComponentsPrefix;
        // orElseThrow fails if it has no parent, and a colspan of 3 widens it in the toolbar.
        Div toolbar = (Div) super.createToolbar();
        ((com.vaadin.flow.component.formlayout.FormLayout) choiceFilters.getParent().orElseThrow())
                .setColspan(choiceFilters, 3);
        return toolbar;
    }

    @Override
    protected void addToolbarComponentsPrefix(FormLayout toolbar) {
        WorkbenchChoiceFilter<String> choices = new WorkbenchChoiceFilter<>();
        // These three values are the only ones getSearchGrid and hasActiveWorkbenchFilters
        // interpret.
        choices.setItems("active", "archived", "all");
        // Labels are resolved from status.active, status.archived and status.all under the view's
        // prefix.
        choices.setItemLabelGenerator((ItemLabelGenerator<String> & Serializable) value -> i18n("status." + value).get());
        // Binds the choice to the status signal in both directions; null from the field is ignored
        // so status keeps one of its three values.
        bindValueState(choices, status, value -> {
            if (value != null) {
                status.set(value);
            }
        });
        choiceFilters = new WorkbenchChoiceFilterBar();
        choiceFilters.addFilter(choices, i18n("status"));
        toolbar.add(choiceFilters);
    }

    @Override
    protected BudgetAccountSearch getSearchGrid() {
        BudgetAccountSearch search = super.getSearchGrid();
        // "all" leaves the archived flag null so no archive filter applies, "archived" sets true
        // and "active" sets false; peek reads the value without creating a signal dependency.
        search.setArchived("all".equals(status.peek()) ? null : "archived".equals(status.peek()));
        return search;
    }

    @Override
    protected boolean hasActiveWorkbenchFilters() {
        // Any status other than the default "active" counts as an active filter.
        return super.hasActiveWorkbenchFilters() || !"active".equals(status.peek());
    }

    @Override
    protected void clearAdditionalWorkbenchFilters() {
        // Resetting status also triggers the reload effect when the value changes.
        status.set("active");
    }

    @Override
    protected Optional<MobileEntityCardDefinition<BudgetAccount>> getMobileCardDefinition() {
        // The mobile card shows the label as title, description and translated status as fields,
        // and sorts by name ascending by default.
        return Optional.of(MobileEntityCardDefinition.<BudgetAccount>builder((SerializableFunction<BudgetAccount, String> & Serializable) BudgetAccount::getLabel)
                .withTitleComponent((SerializableFunction<BudgetAccount, com.vaadin.flow.component.Component> & Serializable) value ->
                        WorkbenchGridActions.mobileIdentity(new Div(new Span(value.getLabel()))))
                .addLabeledTextField((SerializableSupplier<String> & Serializable) () -> i18n("description").get(),
                        (SerializableFunction<BudgetAccount, String> & Serializable) BudgetAccount::getDescription)
                .addLabeledTextField((SerializableSupplier<String> & Serializable) () -> i18n("status").get(),
                        (SerializableFunction<BudgetAccount, String> & Serializable) budgetAccount -> i18n(budgetAccount.isArchived() ? "archived" : "active").get())
                .addSortOption("name", (SerializableSupplier<String> & Serializable) () -> i18n("name").get())
                .defaultSort("name", SortDirection.ASCENDING)
                .flatRows()
                .fillAvailableHeight()
                .build());
    }

    @Override
    protected String getCollectionCountLabel(int count) {
        // Only exactly 1 uses the singular key; 0 and every other count use count.many.
        return i18n(count == 1 ? "count.one" : "count.many").params(count).get();
    }

    /**
     * Toggles the archived flag: the dialog text and action are chosen from the current state, so
     * archived accounts are offered restore and active ones archive.
     */
    private void changeArchive(BudgetAccount account) {
        runAfterUnsavedChangesCheck(() -> new ConfirmDialog(
                i18n(account.isArchived() ? "restore" : "archive").get(),
                i18n(account.isArchived() ? "restore.confirm" : "archive.confirm").get(),
                i18n("confirm").prefix("budget.").get(),
                i18n("cancel").prefix("budget.").get(),
                () -> {
                    try {
                        // Passes id and version together with the inverted flag; a stale version
                        // surfaces as ConcurrencyFailureException.
                        references.setAccountArchived(account.getId(), account.getVersion(), !account.isArchived());
                        // The editor is closed because the account it shows no longer matches the
                        // stored state, then the list is reloaded with the current filter.
                        closeEditor();
                        updateList();
                    } catch (DemoWriteDeniedException exception) {
                        NotificationUtil.showError(i18n("demo").prefix("budget.").get());
                    } catch (ConcurrencyFailureException | EntityNotFoundException exception) {
                        NotificationUtil.showError(i18n("conflict").prefix("budget.").get());
                    }
                }).open());
    }


    @Override
    protected void translateView() {
        super.translateView();
        // Guarded because the grid may not be set; re-applies the open-details column setup when
        // the view is translated.
        if (getGrid() != null) {
            WorkbenchGridActions.configureOpenDetailsColumn(getGrid().getColumnByKey("actions"));
        }
        getAddButton().setText(i18n("add").get());
    }

    @Override
    public String getI18nPrefix() {
        // Unprefixed keys such as "status" or "confirm" resolve under this prefix; calls that set
        // prefix(...) use budget. or finance. instead.
        return "budget.account.";
    }
}
