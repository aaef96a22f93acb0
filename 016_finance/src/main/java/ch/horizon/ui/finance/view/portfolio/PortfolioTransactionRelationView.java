/*
 * Serves one portfolio's transactions as a routed Spring prototype view built on the generic
 * portfolio record relation view. The constructor builds the grid and form, hands them to the base
 * class, then fixes column widths by the keys the grid was given. The base class supplies the
 * parent portfolio, search, i18n, navigation and service; this class narrows the search to the
 * portfolio id and supplies the dialog and the mobile card layout. Amount cells take their
 * currency from the parent portfolio, with a marked fallback when none is available.
 */
package ch.horizon.ui.finance.view.portfolio;

import ch.horizon.finance.domain.portfolio.PortfolioTransactionSearch;
import ch.horizon.finance.model.portfolio.Portfolio;
import ch.horizon.finance.model.portfolio.PortfolioTransaction;
import ch.horizon.finance.service.portfolio.PortfolioService;
import ch.horizon.finance.service.portfolio.PortfolioTransactionService;
import ch.horizon.shell.layout.AdminLayout;
import ch.horizon.ui.base.util.BadgeUtil;
import ch.horizon.ui.base.util.FormatUtil;
import ch.horizon.ui.base.workbench.WorkbenchGridActions;
import ch.horizon.ui.base.workbench.mobile.MobileEntityCardDefinition;
import ch.horizon.ui.finance.dialog.portfolio.PortfolioTransactionDialog;
import ch.horizon.ui.finance.form.portfolio.PortfolioTransactionForm;
import ch.horizon.ui.navigation.FeatureAccess;
import ch.horizon.ui.navigation.NavigationService;

import com.vaadin.flow.component.badge.Badge;
import com.vaadin.flow.component.grid.ColumnTextAlign;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridSortOrder;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.data.provider.SortDirection;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.time.Clock;
import java.util.Collections;
import java.util.Optional;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Portfolio-scoped transaction maintenance view.
 */
@Component
@Scope("prototype")
@Route(value = "portfoliotransactionrelation", layout = AdminLayout.class)
@RolesAllowed("USER")
@FeatureAccess("FINANCE_PORTFOLIO")
public class PortfolioTransactionRelationView
        extends PortfolioRecordRelationView<PortfolioTransaction, PortfolioTransactionSearch, PortfolioTransactionService> {

    public PortfolioTransactionRelationView(
            PortfolioTransactionService service,
            PortfolioService portfolioService,
            NavigationService navigationService,
            Clock clock) {
        super(PortfolioTransaction.class, PortfolioTransactionSearch.class, service, portfolioService,
                navigationService, clock, "portfoliotransaction");
        Grid<PortfolioTransaction> grid = createGrid();
        PortfolioTransactionForm form = new PortfolioTransactionForm(clock);
        initializeRelationView(grid, form);
        // Runs after createGrid has assigned the column keys; getColumnByKey returns null for an
        // unknown key, so renaming a key there would break this method.
        configureGridColumnWidths(grid);
    }

    /**
     * Applies fixed widths to the transaction grid columns.
     */
    private void configureGridColumnWidths(Grid<PortfolioTransaction> grid) {
        // Date and type keep fixed 12rem widths with no flex growth, while amount starts at 14rem
        // and has flex growth 1, so it takes any spare width and is right-aligned.
        grid.getColumnByKey("transactionDate")
            .setAutoWidth(false)
            .setWidth("12rem")
            .setFlexGrow(0);
        grid.getColumnByKey("amount")
            .setTextAlign(ColumnTextAlign.END)
            .setAutoWidth(false)
            .setWidth("14rem")
            .setFlexGrow(1);
        grid.getColumnByKey("type")
            .setAutoWidth(false)
            .setWidth("12rem")
            .setFlexGrow(0);
    }

    @Override
    protected void fillSearchByIdRelation(PortfolioTransactionSearch search, long id) {
        // Restricts every search to transactions of the portfolio whose id the relation view was
        // opened with.
        search.setPortfolioId(id);
    }

    @Override
    public double getMinimumTableWidthRem() {
        return 43.0;
    }

    @Override
    protected PortfolioTransactionDialog createRecordDialog(
            Portfolio parent,
            PortfolioTransaction record,
            Runnable changed,
            Runnable deleteAction) {
        // The dialog reuses this view's service and clock and calls back through changed and
        // deleteAction.
        return new PortfolioTransactionDialog(parent, record, getService(), changed, deleteAction, clock);
    }

    private Grid<PortfolioTransaction> createGrid() {
        Grid<PortfolioTransaction> grid = new Grid<>(PortfolioTransaction.class);
        grid.addClassName("portfoliotransaction-workbench-main-grid");
        // Grid(Class) creates columns for the bean properties automatically; they are removed so
        // only the columns defined below exist.
        grid.removeAllColumns();

        // The cast picks the ValueProvider overload of addColumn for the lambda; the date is
        // formatted with the view's current locale.
        var transactionDateColumn = grid.addColumn(
                (ValueProvider<PortfolioTransaction, String>) transaction ->
                        FormatUtil.formatDate(transaction.getTransactionDate(), getLocale()))
                .setKey("transactionDate")
                .setSortProperty("transactionDate")
                .setSortable(true);
        // Amount and type render components, so sorting relies on the explicit sort property
        // names, not on the rendered content.
        grid.addComponentColumn(this::amountComponent)
                .setKey("amount")
                .setSortProperty("amount")
                .setSortable(true);
        grid.addComponentColumn(this::createTransactionTypeBadge)
                .setKey("type")
                .setSortProperty("type")
                .setSortable(true);
        // The actions column opens the transaction's details through the base class's navigate.
        WorkbenchGridActions.configureOpenDetailsColumn(
                grid.addComponentColumn(transaction ->
                        WorkbenchGridActions.openDetails(i18n("open").get(), () -> navigate(transaction))))
                .setKey("actions");
        // Newest transactions come first by default.
        grid.sort(Collections.singletonList(new GridSortOrder<>(transactionDateColumn, SortDirection.DESCENDING)));
        return grid;
    }

    @Override
    protected Optional<MobileEntityCardDefinition<PortfolioTransaction>> getMobileCardDefinition() {
        // The mobile card titles each transaction with its date, shows amount and type in one
        // full-width field, and offers the same three sort keys as the grid with the same
        // newest-first default.
        return Optional.of(
                MobileEntityCardDefinition.builder(
                        (SerializableFunction<PortfolioTransaction, String>) transaction ->
                                FormatUtil.formatDate(transaction.getTransactionDate(), getLocale()))
                        .addFullWidthComponentField(
                                () -> i18n("amount").get(),
                                this::createMobileTransactionSummary)
                        .withTitleComponent(transaction -> WorkbenchGridActions.mobileIdentity(
                                new Span(FormatUtil.formatDate(transaction.getTransactionDate(), getLocale()))))
                        .flatRows()
                        .addSortOption("transactionDate", () -> i18n("transactionDate").get())
                        .addSortOption("amount", () -> i18n("amount").get())
                        .addSortOption("type", () -> i18n("type").get())
                        .defaultSort("transactionDate", SortDirection.DESCENDING)
                        .fillAvailableHeight()
                        .build());
    }

    /**
     * Creates the compact transaction summary shown directly in the mobile card.
     */
    private Div createMobileTransactionSummary(PortfolioTransaction transaction) {
        // Reuses the grid's amount and badge builders and only adds mobile style classes, so both
        // layouts format values the same way.
        Span amount = amountComponent(transaction);
        amount.addClassName("portfoliotransaction-mobile-amount");
        Badge type = createTransactionTypeBadge(transaction);
        type.addClassName("portfoliotransaction-mobile-type");
        Div summary = new Div(amount, type);
        summary.addClassName("portfoliotransaction-mobile-summary");
        return summary;
    }

    private Badge createTransactionTypeBadge(PortfolioTransaction transaction) {
        // A transaction without a type gets a neutral dash badge instead of failing in the switch
        // below.
        if (transaction.getType() == null) {
            return BadgeUtil.createBadge("–", BadgeUtil.BadgeStyle.CONTRAST);
        }

        // The label key comes from the lowercased constant name, for example INFLOW resolves to
        // "transactiontype.inflow".
        String label = i18n(transaction.getType().name().toLowerCase())
                .prefix("transactiontype.")
                .get();
        // The switch expression has no default, so a new transaction type constant will not
        // compile until it is given a style here.
        BadgeUtil.BadgeStyle style = switch (transaction.getType()) {
            case INFLOW -> BadgeUtil.BadgeStyle.SUCCESS;
            case OUTFLOW -> BadgeUtil.BadgeStyle.ERROR;
        };
        return BadgeUtil.createBadge(label, style);
    }

    private Span amountComponent(PortfolioTransaction transaction) {
        // If there is no parent portfolio or it has no currency, the Optional is empty and the
        // amount is shown without currency plus a missing-currency note, still marked with the
        // sensitive-data class.
        return getRelationEntity()
                .map(Portfolio::getCurrency)
                .map(currency -> FormatUtil.createSensitiveAmount(
                        transaction.getAmount(), currency))
                .orElseGet(() -> {
                    Span value = new Span(FormatUtil.formatCurrency(transaction.getAmount()) + " · "
                            + i18n("currency.missing").prefix("portfolio.view.").get());
                    value.addClassName("sensitive-data");
                    return value;
                });
    }
}
