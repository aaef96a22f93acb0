/*
 * Builds the consulting view's list of real estates linked to a projection, as a desktop grid and
 * as mobile cards. The constructor defines the label, owner, sale, reinvestment, amount and action
 * functions once, so both layouts show the same text and offer the same actions. It passes the
 * grid, the card definition and two add buttons to the inherited initialize. The Boolean signal
 * that call returns then drives the add buttons' text and the link icon, so those bindings must
 * come after it. All editing controls are disabled when DemoAccess reports demo mode.
 */
package ch.horizon.ui.finance.view.consulting.sections;

import ch.horizon.core.model.Currency;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.model.projection.ProjectionRealEstate;
import ch.horizon.ui.base.util.FormatUtil;
import ch.horizon.ui.base.workbench.WorkbenchContextActions;
import ch.horizon.ui.base.workbench.WorkbenchGridAction;
import ch.horizon.ui.base.workbench.WorkbenchGridActions;
import ch.horizon.ui.base.workbench.mobile.MobileEntityCardDefinition;
import ch.horizon.ui.finance.view.consulting.workflow.ConsultingDataGapTargetResolver;
import ch.horizon.ui.finance.view.consulting.workflow.ConsultingSectionAnchorSupport;
import ch.horizon.ui.util.I18nBuilder;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.grid.ColumnTextAlign;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridSortOrder;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.data.provider.SortDirection;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.function.SignalMapper;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

public final class ConsultingRealEstateList extends ConsultingPlanningList<ProjectionRealEstate> {

  private static final String I18N_PREFIX = "consulting.cockpit.view.real-estates.";

  public ConsultingRealEstateList(
      List<ProjectionRealEstate> items,
      Function<String, String> t,
      Runnable onAdd,
      Runnable onAddNew,
      Consumer<ProjectionRealEstate> onEdit,
      Consumer<ProjectionRealEstate> onRemove,
      Consumer<ProjectionRealEstate> onChangeLinkedEntity) {
    addClassName("consulting-real-estate-list");
    // Evaluated once while the list is built and captured by every action below, so a change of
    // demo state afterwards does not change which controls are enabled.
    boolean canEdit = !DemoAccess.isDemo();
    // Passing false stops Vaadin from creating columns from bean properties, so only the columns
    // added below appear.
    Grid<ProjectionRealEstate> grid = new Grid<>(ProjectionRealEstate.class, false);
    // A projection with no linked real estate shows a translated placeholder; the grid cell, the
    // name comparator, the card title and the search text all read this one function.
    Function<ProjectionRealEstate, String> label =
        item ->
            item.getRealEstate() == null
                ? t.apply("real-estates.unnamed")
                : item.getRealEstate().getLabel();
    // Either a missing real estate or a missing owner yields the same no-owner placeholder.
    Function<ProjectionRealEstate, String> owner =
        item ->
            item.getRealEstate() == null || item.getRealEstate().getOwner() == null
                ? t.apply("real-estates.no-owner")
                : item.getRealEstate().getOwner().getLabel();
    // Shows "none" when either the reinvestment link or its portfolio is absent, and otherwise the
    // portfolio's label.
    Function<ProjectionRealEstate, String> workspace =
        item ->
            item.getReinvestmentPortfolio() == null
                    || item.getReinvestmentPortfolio().getPortfolio() == null
                ? t.apply("real-estates.reinvestment.none")
                : item.getReinvestmentPortfolio().getPortfolio().getLabel();
    // A planned sale age becomes the "sale.planned" message under I18N_PREFIX with the age as its
    // parameter, for example 65; a null age shows the no-sale text.
    Function<ProjectionRealEstate, String> ownership =
        item ->
            item.getPlannedSaleAge() == null
                ? t.apply("real-estates.no-sale")
                : new I18nBuilder(this, I18N_PREFIX)
                    .key("sale.planned")
                    .params(item.getPlannedSaleAge())
                    .get();
    // A missing real estate passes a null amount, which amount() renders as the pending text
    // instead of a formatted value.
    Function<ProjectionRealEstate, Component> value =
        item ->
            amount(
                item.getRealEstate() == null ? null : item.getRealEstate().getMarketValue(),
                currency(item),
                t);
    Function<ProjectionRealEstate, Component> mortgage =
        item ->
            amount(
                item.getRealEstate() == null ? null : item.getRealEstate().getMortgageAmount(),
                currency(item),
                t);
    // The grid passes includeChange true, while the card header passes false because cards show
    // the replace action in their footer. Buttons are built in the order replace, remove, edit,
    // and each is enabled only when canEdit is true.
    BiFunction<ProjectionRealEstate, Boolean, Component> actions =
        (item, includeChange) -> {
          List<WorkbenchGridAction> content = new ArrayList<>();
          // The replace action is only offered when the caller supplied a callback for it.
          if (includeChange && onChangeLinkedEntity != null) {
            content.add(
                new WorkbenchGridAction(
                    VaadinIcon.EXCHANGE,
                    t.apply("real-estates.replace"),
                    () -> onChangeLinkedEntity.accept(item),
                    canEdit,
                    false));
          }
          content.add(
              new WorkbenchGridAction(
                  VaadinIcon.UNLINK,
                  t.apply("real-estates.remove"),
                  () -> onRemove.accept(item),
                  canEdit,
                  true));
          content.add(
              new WorkbenchGridAction(
                  VaadinIcon.ANGLE_RIGHT,
                  t.apply("real-estates.edit"),
                  () -> onEdit.accept(item),
                  canEdit,
                  false));
          Div wrapper = WorkbenchGridActions.createDirect(content);
          // Tags the action wrapper with anchor tokens for both the projection row id and the
          // underlying real-estate id, so a data-gap target can resolve to either; without a
          // linked real estate the second token gets a null id.
          ConsultingSectionAnchorSupport.addDataGapAnchors(
              wrapper,
              ConsultingDataGapTargetResolver.anchorToken("ProjectionRealEstate", item.getId()),
              ConsultingDataGapTargetResolver.anchorToken(
                  "RealEstate",
                  item.getRealEstate() == null ? null : item.getRealEstate().getId()));
          return wrapper;
        };
    // The explicit comparator sorts by the displayed label text, placeholder included, rather than
    // by any bean property.
    grid.addColumn(label::apply)
        .setKey("name")
        .setHeader(t.apply("real-estates.column.property"))
        .setComparator((ValueProvider<ProjectionRealEstate, String>) label::apply)
        .setSortable(true)
        .setFlexGrow(1);
    // Component columns get no comparator here, so the amount columns are not sortable.
    grid.addComponentColumn(value::apply)
        .setKey("marketValue")
        .setHeader(t.apply("real-estates.form.market-value"))
        .setTextAlign(ColumnTextAlign.END)
        .setWidth("12rem")
        .setFlexGrow(0);
    grid.addComponentColumn(mortgage::apply)
        .setKey("mortgage")
        .setHeader(t.apply("real-estates.mortgage"))
        .setTextAlign(ColumnTextAlign.END)
        .setWidth("12rem")
        .setFlexGrow(0);
    grid.addColumn(owner::apply)
        .setKey("owner")
        .setHeader(t.apply("real-estates.form.owner"))
        .setComparator((ValueProvider<ProjectionRealEstate, String>) owner::apply)
        .setSortable(true)
        .setWidth("12rem")
        .setFlexGrow(0);
    grid.addColumn(ownership::apply)
        .setKey("sale")
        .setHeader(t.apply("real-estates.column.sale"))
        .setWidth("11rem")
        .setFlexGrow(0);
    grid.addColumn(workspace::apply)
        .setKey("reinvestment")
        .setHeader(t.apply("real-estates.column.reinvestment"))
        .setWidth("14rem")
        .setFlexGrow(0);
    // The column is sized for two buttons, or three when the replace callback exists, matching the
    // actions built for each row.
    WorkbenchGridActions.configureDirectActionColumn(
            grid.addComponentColumn(item -> actions.apply(item, true)),
            onChangeLinkedEntity == null ? 2 : 3)
        .setKey("actions");
    // Starts sorted by name ascending, the same default the mobile cards declare with defaultSort.
    grid.sort(GridSortOrder.asc(grid.getColumnByKey("name")).build());
    // Mirrors the grid for narrow layouts: same label, amounts and text fields, with name and
    // owner as the only sort options, like the grid's two sortable columns.
    var cardDefinition =
        MobileEntityCardDefinition.<ProjectionRealEstate>builder(label::apply)
            .withTitleComponent(item -> new Span(label.apply(item)))
            .withHeaderAction(item -> actions.apply(item, false))
            .withFooterAction(
                item -> {
                  // Without a replace callback the card gets no footer action.
                  if (onChangeLinkedEntity == null) {
                    return null;
                  }
                  Button action =
                      WorkbenchContextActions.action(
                          VaadinIcon.EXCHANGE, () -> onChangeLinkedEntity.accept(item));
                  // The visible text uses the short key, while the aria label and tooltip keep the
                  // full wording.
                  action.setText(t.apply("real-estates.replace.short"));
                  action.setAriaLabel(t.apply("real-estates.replace"));
                  action.setTooltipText(t.apply("real-estates.replace"));
                  action.setEnabled(canEdit);
                  return action;
                })
            .addComponentField(() -> t.apply("real-estates.form.market-value"), value::apply)
            .addComponentField(() -> t.apply("real-estates.mortgage"), mortgage::apply)
            .addTextField(() -> t.apply("real-estates.form.owner"), owner::apply)
            .addTextField(() -> t.apply("real-estates.column.sale"), ownership::apply)
            .addFullWidthTextField(() -> t.apply("real-estates.column.reinvestment"), workspace::apply)
            .addSortOption("name", () -> t.apply("real-estates.column.property"))
            .addSortOption("owner", () -> t.apply("real-estates.form.owner"))
            .defaultSort("name", SortDirection.ASCENDING)
            .summaryFieldLimit(5)
            .flatRows()
            .build();
    // onAdd links an existing real estate and onAddNew creates one; both buttons are disabled in
    // demo mode.
    Button addExisting =
        new Button(
            t.apply("real-estates.link-existing"),
            VaadinIcon.LINK.create(),
            event -> onAdd.run());
    Button addNew =
        new Button(
            t.apply("real-estates.create"),
            VaadinIcon.PLUS.create(),
            event -> onAddNew.run());
    addExisting.setEnabled(canEdit);
    addNew.setEnabled(canEdit);
    addNew.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
    addExisting.setAriaLabel(t.apply("real-estates.link-existing"));
    addExisting.setTooltipText(t.apply("real-estates.link-existing"));
    addNew.setAriaLabel(t.apply("real-estates.create"));
    addNew.setTooltipText(t.apply("real-estates.create"));
    // The search text joins label and owner with a space, for example a property labelled "Chalet"
    // owned by "Holding" matches as "Chalet Holding". onAddNew is passed on as well as the add
    // buttons.
    Signal<Boolean> compact =
        initialize(
            items,
            grid,
            cardDefinition,
            item -> label.apply(item) + " " + owner.apply(item),
            "real-estates.",
            t,
            onAddNew,
            84.0,
            false,
            addExisting,
            addNew);
    // In compact mode the link icon is hidden and both buttons switch to their shorter text keys.
    // The mappers are cast to Serializable so the bound lambdas can be serialized with the
    // component.
    addExisting
        .getIcon()
        .bindVisible(compact.map((SignalMapper<Boolean, Boolean> & Serializable) value2 -> !value2));
    addExisting.bindText(
        compact.map(
            (SignalMapper<Boolean, String> & Serializable) value2 ->
                t.apply(value2 ? "real-estates.link.compact" : "real-estates.link")));
    addNew.bindText(
        compact.map(
            (SignalMapper<Boolean, String> & Serializable) value2 ->
                t.apply(value2 ? "real-estates.create.compact" : "real-estates.create")));
  }

  @Override
  protected boolean useLeadingEmptyHint() {
    return true;
  }

  /**
   * Null when no real estate is linked, in which case amount() receives a null amount too.
   */
  private static Currency currency(ProjectionRealEstate item) {
    return item.getRealEstate() == null ? null : item.getRealEstate().getCurrency();
  }

  /**
   * A null amount shows the translated pending text; otherwise FormatUtil renders it as a
   * sensitive amount in the given currency.
   */
  private static Component amount(
      BigDecimal amount, Currency currency, Function<String, String> t) {
    return amount == null
        ? new Span(t.apply("real-estates.value.pending"))
        : FormatUtil.createSensitiveAmount(amount, currency);
  }
}
