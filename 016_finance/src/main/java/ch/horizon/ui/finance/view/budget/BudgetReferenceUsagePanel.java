/*
 * Shows how many budget entries reference one category or one account, chosen by a flag at
 * construction, plus a button that opens a paged list of those entries. The panel stays hidden
 * until showUsage receives an id. The count and the dialog's grid both go through the same uses
 * lookup, which reads the current target. Each grid row's action closes the dialog and navigates
 * to BudgetView with the budget id and entry key as query parameters.
 */
package ch.horizon.ui.finance.view.budget;

import ch.horizon.finance.dto.budget.BudgetReferenceUse;
import ch.horizon.finance.service.budget.BudgetReferenceService;
import ch.horizon.ui.base.workbench.WorkbenchGridActions;
import ch.horizon.ui.util.I18nSupport;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.router.QueryParameters;

import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;

/**
 * Shows how many budget entries reference a category or account, with a dialog listing them.
 */
public final class BudgetReferenceUsagePanel extends Div implements I18nSupport {

    private final BudgetReferenceService references;
    /**
     * True queries account uses, false queries category uses.
     */
    private final boolean account;
    private final Paragraph summary = new Paragraph();
    private final Button show = new Button();
    /**
     * Read by uses both when counting and later when the dialog grid fetches pages, so an open
     * dialog follows the most recently shown id.
     */
    private Long target;

    public BudgetReferenceUsagePanel(BudgetReferenceService references, boolean account) {
        this.references = references;
        this.account = account;
        show.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
        i18n("usage.open").bindText(show);
        show.addClickListener(event -> open());
        add(summary, show);
        // Hidden until showUsage is given a non-null id.
        setVisible(false);
    }

    public void showUsage(Long targetId) {
        target = targetId;
        if (targetId == null) {
            setVisible(false);
            return;
        }
        // A one-element page is enough because only the total element count is read.
        var page = uses(PageRequest.of(0, 1));
        long total = page.getTotalElements();
        summary.setText(i18n(total == 0 ? "usage.none" : "usage.count").params(total).get());
        // The open button appears only when at least one entry references the target.
        show.setVisible(total > 0);
        setVisible(true);
    }

    private Page<BudgetReferenceUse> uses(Pageable pageable) {
        return account ? references.accountUses(target, pageable) : references.categoryUses(target, pageable);
    }

    private void open() {
        var grid = new Grid<BudgetReferenceUse>();
        grid.setWidthFull();
        grid.setSelectionMode(Grid.SelectionMode.NONE);
        grid.addColumn(use -> use.budgetName() + " · " + use.year() + (use.archived() ? " · " + i18n("archived").get() : ""))
                .setHeader(i18n("usage.budget").get()).setFlexGrow(1).setWidth("12rem");
        grid.addColumn(BudgetReferenceUse::entryName)
                .setHeader(i18n("usage.entry").get()).setFlexGrow(1).setWidth("10rem");
        var dialog = new BudgetReferenceUsageDialog(i18n("usage.title").get(), grid);
        // The action lambda captures the dialog, which is why the dialog is created before this
        // column.
        var actions = grid.addComponentColumn(use -> WorkbenchGridActions.openDetails(
                i18n("usage.entry.open").get(),
                () -> {
                    dialog.close();
                    getUI().ifPresent(ui -> ui.navigate(BudgetView.class, QueryParameters.simple(
                            Map.of("budget", use.budgetId().toString(), "entry", use.entryKey()))));
                }));
        WorkbenchGridActions.configureOpenDetailsColumn(actions);
        // Lazy provider: each grid query's page index and page size become a PageRequest, so rows
        // are fetched page by page rather than all at once.
        grid.setItems(query -> uses(PageRequest.of(query.getPage(), query.getPageSize())).stream());
        dialog.open();
    }

    @Override
    public String getI18nPrefix() {
        return "budget.";
    }
}
