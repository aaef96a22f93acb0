/*
 * Shows one portfolio's asset-allocation entries in a grid, with a footer total and a status
 * banner saying whether the percentages add up to exactly 100. The constructor builds the grid and
 * form and hands them to the base relation view. getContent later puts the status banner and an
 * optional setup-progress bar above the grid content. Each time the grid's data count changes,
 * refreshAllocationSummaryFooter reloads every matching entry, sums the percentages and stores the
 * result in shared fields. updateAllocationStatus reads those fields to set the banner text, its
 * CSS class and whether the finish button is enabled. The query parameters "setup" and "returnTo"
 * show the setup bar and send back navigation to the summary view.
 */
package ch.horizon.ui.finance.view.portfolio;

import ch.horizon.finance.domain.portfolio.AssetAllocationEntrySearch;
import ch.horizon.finance.domain.portfolio.PortfolioSearch;
import ch.horizon.finance.model.portfolio.AssetAllocationEntry;
import ch.horizon.finance.model.portfolio.Portfolio;
import ch.horizon.finance.service.portfolio.AssetAllocationEntryService;
import ch.horizon.finance.service.portfolio.PortfolioService;
import ch.horizon.shell.layout.AdminLayout;
import ch.horizon.ui.base.util.FormatUtil;
import ch.horizon.ui.base.workbench.FlowWorkbenchEntityRelationView;
import ch.horizon.ui.base.workbench.WorkbenchGridActions;
import ch.horizon.ui.base.workbench.mobile.MobileEntityCardDefinition;
import ch.horizon.ui.finance.form.portfolio.AssetAllocationEntryForm;
import ch.horizon.ui.navigation.FeatureAccess;
import ch.horizon.ui.navigation.NavigationService;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.SerializableSupplier;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.router.BeforeEvent;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes Spring create a new instance on each lookup, so the per-view fields below
 * are never shared between two open views.
 */
@Service
@Scope("prototype")
@Route(value = "portfolio-allocations", layout = AdminLayout.class)
@RolesAllowed("USER")
@FeatureAccess("FINANCE_PORTFOLIO")
public class PortfolioAssetAllocationRelationView
        extends
        FlowWorkbenchEntityRelationView<AssetAllocationEntry, AssetAllocationEntrySearch, AssetAllocationEntryService, Portfolio, PortfolioSearch, PortfolioService> {

    /**
     * Built in the field initializer, so it is still null only if a method runs from the
     * superclass constructor; updateRelationNavigation checks for that.
     */
    private final Button back = new Button(VaadinIcon.ARROW_LEFT.create());
    private Span allocationSummaryLabel;
    private Span allocationSummaryValue;
    private Div allocationStatus;
    private Span allocationStatusTitle;
    private Span allocationStatusText;
    /**
     * Last computed sum of all entry percentages. refreshAllocationSummaryFooter writes it and
     * updateAllocationStatus reads it; it starts at zero.
     */
    private BigDecimal currentAllocationTotal = BigDecimal.ZERO;
    /**
     * True once the count or the loaded list showed at least one entry; while it is false the
     * banner shows the "missing" state.
     */
    private boolean currentHasAllocations;
    /**
     * The setup bar and its two buttons are only created in getContent, so every use of them
     * checks for null first.
     */
    private Div setupProgress;
    private Span setupProgressText;
    private Button setupLaterButton;
    private Button setupFinishButton;
    /**
     * Set from the query parameter "setup=true" in setQueryParameters; it controls whether the
     * setup bar is visible.
     */
    private boolean setupFlow;
    /**
     * Set when the query parameter "returnTo" contains "portfolio-summary"; navigateBack then goes
     * to PortfolioSummaryView instead of the base behaviour.
     */
    private boolean returnToSummary;

    public PortfolioAssetAllocationRelationView(AssetAllocationEntryService service,
            PortfolioService portfolioService,
            NavigationService navigationService) {
        super(AssetAllocationEntry.class, AssetAllocationEntrySearch.class, service,
                PortfolioSearch.class, portfolioService, navigationService, "assetallocationentry");

        var grid = createGrid();
        var form = new AssetAllocationEntryForm();

        // Wiring must come before the width setup, because configureGridColumnWidths looks up the
        // "assetClass" and "percentage" columns that createGrid added; a missing key would give a
        // null column.
        initializeRelationView(grid, form);
        configureGridColumnWidths(grid);

        // Adds a per-row actions column whose button, with a localized edit tooltip, navigates to
        // that entry's details.
        WorkbenchGridActions.configureOpenDetailsColumn(grid.addComponentColumn(
                (Serializable & ValueProvider<AssetAllocationEntry, Button>) item -> WorkbenchGridActions
                        .openDetails(i18n("edit.tooltip").prefix("global.action.").get(),
                                () -> navigate(item))))
                .setKey("actions");
    }

    public boolean useReferenceWorkbench() {
        return true;
    }

    public double getMinimumTableWidthRem() {
        return 29;
    }

    protected boolean useTitleRowNavigation() {
        return true;
    }

    /**
     * Styles the back button as a tertiary action and registers it as the workbench context
     * action. A click goes through navigateBack, so it honours returnToSummary.
     */
    protected void configureReferenceHeaderActions(Div actions) {
        back.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
        back.addClassNames("flow-reference-secondary-action", "flow-entity-workbench-editor-back");
        back.addClickListener((ComponentEventListener<ClickEvent<Button>>) event -> navigateBack());
        setWorkbenchContextAction(back);
    }

    @Override
    protected void updateRelationNavigation() {
        // The base navigation is updated first; the back button is then hidden when no parent
        // portfolio is loaded and labelled with the parent's label when one is.
        super.updateRelationNavigation();
        if (back != null) {
            back.setVisible(getRelationEntity().isPresent());
            getRelationEntity().ifPresent(parent -> {
                // One localized string serves as visible text, aria label and tooltip, with the
                // parent portfolio's label as its parameter.
                var label = i18n("button.back").prefix("global.")
                        .params(parent.getLabel()).get();
                back.setText(label);
                back.setAriaLabel(label);
                back.setTooltipText(label);
            });
        }
    }

    /**
     * The asset class column starts at 16rem and takes the spare width (flex 1); the percentage
     * column stays at a fixed 12rem (flex 0).
     */
    private void configureGridColumnWidths(Grid<AssetAllocationEntry> grid) {
        grid.getColumnByKey("assetClass")
                .setAutoWidth(false)
                .setWidth("16rem")
                .setFlexGrow(1);
        grid.getColumnByKey("percentage")
                .setAutoWidth(false)
                .setWidth("12rem")
                .setFlexGrow(0);
    }

    @Override
    protected Component getContent() {
        // The base section is cast to Div so the two extra blocks can be inserted as child
        // elements ahead of its existing content.
        Div section = (Div) super.getContent();
        allocationStatus = new Div();
        allocationStatus.addClassName("portfolio-allocation-summary");
        allocationStatusTitle = new Span();
        allocationStatusTitle.addClassName("portfolio-allocation-summary-title");
        allocationStatusText = new Span();
        allocationStatusText.addClassName("portfolio-allocation-summary-text");
        allocationStatus.add(allocationStatusTitle, allocationStatusText);
        // Inserted at index 0 first; setupProgress is later also inserted at 0, so the final order
        // is setup bar, status banner, then the base content.
        section.getElement().insertChild(0, allocationStatus.getElement());

        setupProgress = new Div();
        setupProgress.addClassName("portfolio-customer-allocation-setup");
        setupProgressText = new Span();
        setupProgressText.addClassName("portfolio-customer-allocation-setup-text");
        // "Later" and "Finish" both go to the summary view; only Finish gets enabled and disabled
        // through updateSetupFinishState.
        setupLaterButton = new Button(VaadinIcon.CLOCK.create(),
                (ComponentEventListener<ClickEvent<Button>>) event -> navigateToSummary());
        setupLaterButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
        setupFinishButton = new Button(VaadinIcon.CHECK.create(),
                (ComponentEventListener<ClickEvent<Button>>) event -> navigateToSummary());
        setupFinishButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        Div actions = new Div(setupLaterButton, setupFinishButton);
        actions.addClassName("portfolio-customer-allocation-setup-actions");
        setupProgress.add(setupProgressText, actions);
        // Uses whatever setupFlow is at this point; setQueryParameters updates visibility again if
        // the bar already exists when the route changes.
        setupProgress.setVisible(setupFlow);
        section.getElement().insertChild(0, setupProgress.getElement());
        // Fills the new banner from the current totals, which means the "missing" state until the
        // first data count arrives.
        updateAllocationStatus();
        return section;
    }

    @Override
    protected void translateView() {
        // Re-applies every translated text after the base class does its own, so a locale change
        // also reaches the footer label, the banner and the setup bar.
        super.translateView();
        updateAllocationSummaryFooterText();
        updateAllocationStatus();
        // setupProgressText only exists after getContent; the two setup buttons are created
        // together with it, so one check covers all three.
        if (setupProgressText != null) {
            setupProgressText.setText(i18n("setup.step.allocation").prefix("portfolio.view.").get());
            setupLaterButton.setText(i18n("setup.later").prefix("portfolio.view.").get());
            setupFinishButton.setText(i18n("setup.finish").prefix("portfolio.view.").get());
        }
    }

    @Override
    protected Boolean setQueryParameters(BeforeEvent event) {
        // The base result is kept and returned unchanged; this override only reads the extra
        // flags.
        Boolean accepted = super.setQueryParameters(event);
        var parameters = event.getLocation().getQueryParameters().getParameters();
        // getOrDefault with an empty list leaves the flag false when the parameter is absent. For
        // example, "?setup=true&returnTo=portfolio-summary" sets both flags, while "setup=yes"
        // leaves setupFlow false.
        setupFlow = parameters.getOrDefault("setup", List.of()).contains("true");
        returnToSummary = parameters.getOrDefault("returnTo", List.of()).contains("portfolio-summary");
        if (setupProgress != null) {
            setupProgress.setVisible(setupFlow);
        }
        return accepted;
    }

    @Override
    protected void navigateBack() {
        if (returnToSummary) {
            navigateToSummary();
            return;
        }
        super.navigateBack();
    }

    private void navigateToSummary() {
        navigationService.navigate(PortfolioSummaryView.class);
    }

    @Override
    protected void onGridDataCountChanged(int count) {
        super.onGridDataCountChanged(count);
        // Recomputes the totals from the service, not from the count, then sets the two footer
        // spans again into the first footer row's cells for the two keyed columns.
        refreshAllocationSummaryFooter(count);
        // getFirst needs at least one footer row; createGrid always appends one.
        var footer = getGrid().getFooterRows().getFirst();
        footer.getCell(getGrid().getColumnByKey("assetClass")).setComponent(allocationSummaryLabel);
        footer.getCell(getGrid().getColumnByKey("percentage")).setComponent(allocationSummaryValue);
    }

    @Override
    protected void fillSearchByIdRelation(AssetAllocationEntrySearch search, long id) {
        // Limits the grid search to entries belonging to the parent portfolio with this id.
        search.setPortfolioId(id);
    }

    protected Class<?> getViewRelationClass() {
        return PortfolioView.class;
    }

    /**
     * Gives the localized header, followed by ": " and the portfolio label when a parent is
     * loaded; otherwise only the header.
     */
    public String getHeaderText() {
        var portfolio = getRelationEntity();
        if (portfolio.isPresent()) {
            return i18n("headertext").prefix("assetallocationentry.view.").get() + ": "
                    + portfolio.get().getLabel();
        } else {
            return i18n("headertext").prefix("assetallocationentry.view.").get();
        }
    }

    private Grid<AssetAllocationEntry> createGrid() {
        var grid = new Grid<>(AssetAllocationEntry.class);
        grid.addClassName("assetallocationentry-workbench-main-grid");
        // Grid(Class) creates columns for the bean properties; removing them leaves only the two
        // keyed columns defined below.
        grid.removeAllColumns();

        var assetClassColumn = grid.addColumn((Serializable & ValueProvider<AssetAllocationEntry, String>) item -> {
            // The enum name is lowercased and looked up under "assetclass."; an entry without an
            // asset class shows an empty cell.
            return item.getAssetClass() != null
                    ? i18n(item.getAssetClass().name().toLowerCase()).prefix("assetclass.").get()
                    : "";
        })
                .setKey("assetClass")
                .setHeader(i18n("assetClass").prefix("assetallocationentry.view.").get())
                .setSortable(true);

        var percentageColumn = grid.addColumn((Serializable & ValueProvider<AssetAllocationEntry, String>) item -> {
            return FormatUtil.formatPercentage(item.getPercentage(), getLocale());
        })
                .setKey("percentage")
                .setHeader(i18n("percentage").prefix("assetallocationentry.view.").get())
                .setSortable(true);

        allocationSummaryLabel = new Span();
        allocationSummaryLabel.addClassName("assetallocationentry-workbench-footer-label");
        // The footer value starts at a formatted zero until the first data count triggers
        // refreshAllocationSummaryFooter.
        allocationSummaryValue = new Span(formatPercentage(BigDecimal.ZERO));
        allocationSummaryValue.addClassName("assetallocationentry-workbench-footer-value");
        updateAllocationSummaryFooterText();
        var footerRow = grid.appendFooterRow();
        footerRow.getCell(assetClassColumn).setComponent(allocationSummaryLabel);
        footerRow.getCell(percentageColumn).setComponent(allocationSummaryValue);
        return grid;
    }

    /**
     * The mobile card shows the entry label as title plus one full-width percentage field. Its
     * sort options reuse the grid column keys "assetClass" and "percentage".
     */
    protected Optional<MobileEntityCardDefinition<AssetAllocationEntry>> getMobileCardDefinition() {
        return Optional.of(MobileEntityCardDefinition
                .<AssetAllocationEntry>builder((Serializable & SerializableFunction<AssetAllocationEntry, String>) AssetAllocationEntry::getLabel)
                .addFullWidthTextField((Serializable & SerializableSupplier<String>) () -> i18n("percentage")
                        .prefix("assetallocationentry.view.").get(),
                        (Serializable & SerializableFunction<AssetAllocationEntry, String>) item -> formatPercentage(
                                item.getPercentage()))
                .withTitleComponent(
                        (Serializable & SerializableFunction<AssetAllocationEntry, Component>) item -> WorkbenchGridActions
                                .mobileIdentity(new Span(item.getLabel())))
                .addSortOption("assetClass",
                        (Serializable & SerializableSupplier<String>) () -> i18n("assetClass")
                                .prefix("assetallocationentry.view.").get())
                .addSortOption("percentage",
                        (Serializable & SerializableSupplier<String>) () -> i18n("percentage")
                                .prefix("assetallocationentry.view.").get())
                .flatRows()
                .fillAvailableHeight()
                .build());
    }

    private void refreshAllocationSummaryFooter(int count) {
        // Returns early if createGrid has not yet created the footer spans.
        if (allocationSummaryValue == null) {
            return;
        }
        // Loads all entries matching the current grid search, not just the rendered rows, so the
        // total covers the whole portfolio filter. A null result is treated as an empty list.
        List<AssetAllocationEntry> allocations = getService().findAllEntities(getSearchGrid());
        if (allocations == null) {
            allocations = List.of();
        }
        // Null percentages count as zero. For example, entries 60, 30 and null sum to 90.
        BigDecimal total = allocations.stream()
                .map(AssetAllocationEntry::getPercentage)
                .map(value -> value != null ? value : BigDecimal.ZERO)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        // Either a positive count or a non-empty loaded list counts as having allocations.
        boolean hasAllocations = count > 0 || !allocations.isEmpty();
        // compareTo ignores scale, so 100.00 counts as complete; BigDecimal.equals would reject
        // it.
        boolean complete = BigDecimal.valueOf(100).compareTo(total) == 0;
        currentAllocationTotal = total;
        currentHasAllocations = hasAllocations;
        allocationSummaryValue.setText(formatPercentage(total));
        // The warning class appears only when entries exist and do not sum to 100. With the 90
        // total above it is set; with 100 or no entries it is cleared.
        allocationSummaryValue.getElement().getClassList()
                .set("assetallocationentry-workbench-footer-warning", hasAllocations && !complete);
        updateAllocationStatus();
    }

    private void updateAllocationSummaryFooterText() {
        if (allocationSummaryLabel != null) {
            allocationSummaryLabel.setText(i18n("summary.total").prefix("assetallocationentry.view.").get());
        }
    }

    private String formatPercentage(BigDecimal value) {
        // Null is shown as a formatted zero rather than passed to FormatUtil.
        return FormatUtil.formatPercentage(value != null ? value : BigDecimal.ZERO, getLocale());
    }

    private void updateAllocationStatus() {
        // Does nothing until getContent has built the banner, so early calls from translateView or
        // a data refresh are harmless.
        if (allocationStatus == null || allocationStatusTitle == null || allocationStatusText == null) {
            return;
        }
        allocationStatusTitle.setText(i18n("summary.status.title").prefix("assetallocationentry.view.").get());
        // All four state classes are removed before one is added, so the banner carries exactly
        // one state class after each call.
        allocationStatus.removeClassNames(
                "portfolio-allocation-summary-missing",
                "portfolio-allocation-summary-complete",
                "portfolio-allocation-summary-under",
                "portfolio-allocation-summary-over");
        if (!currentHasAllocations) {
            allocationStatusText.setText(i18n("summary.status.missing").prefix("assetallocationentry.view.").get());
            allocationStatus.addClassName("portfolio-allocation-summary-missing");
            updateSetupFinishState(false);
            return;
        }
        String total = formatPercentage(currentAllocationTotal);
        // A total of exactly 100 is the only case that enables Finish; the missing, under and over
        // branches all disable it.
        int comparison = currentAllocationTotal.compareTo(BigDecimal.valueOf(100));
        if (comparison == 0) {
            allocationStatusText.setText(
                    i18n("summary.status.complete").prefix("assetallocationentry.view.").params(total).get());
            allocationStatus.addClassName("portfolio-allocation-summary-complete");
            updateSetupFinishState(true);
            return;
        }
        // Difference is always positive. A total of 120 gives the "over" key with parameters 120
        // and 20; a total of 90 gives "under" with 90 and 10.
        BigDecimal difference = comparison < 0
                ? BigDecimal.valueOf(100).subtract(currentAllocationTotal)
                : currentAllocationTotal.subtract(BigDecimal.valueOf(100));
        allocationStatusText.setText(
                i18n(comparison < 0 ? "summary.status.under" : "summary.status.over")
                        .prefix("assetallocationentry.view.")
                        .params(total, formatPercentage(difference)).get());
        allocationStatus.addClassName(
                comparison < 0 ? "portfolio-allocation-summary-under" : "portfolio-allocation-summary-over");
        updateSetupFinishState(false);
    }

    private void updateSetupFinishState(boolean complete) {
        // The button exists only after getContent, so calls made before then change nothing.
        if (setupFinishButton != null) {
            setupFinishButton.setEnabled(complete);
        }
    }
}
