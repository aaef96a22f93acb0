/*
 * Builds the consulting cockpit's portfolio section for a case's portfolio members: a sortable
 * desktop grid, a matching mobile card definition, and per-currency KPI cards that sum the
 * calculated start values. A set of local lambdas (label, owner, type, priority, identity, amount,
 * actions) renders each member once, and both the grid columns and the card fields reuse them so
 * the two views show the same text. Row and card actions call the supplied primary, edit and
 * unlink consumers, and a link button runs link. Demo access disables every control that changes
 * data. The static totals and sorted helpers need no instance; sorted keeps members that lack the
 * sorted value at the end in either direction and breaks ties by id.
 */
package ch.horizon.ui.finance.view.consulting.sections;

import ch.horizon.core.data.base.model.AbstractBaseEntity;
import ch.horizon.core.model.Currency;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.model.projection.ProjectionPortfolio;
import ch.horizon.ui.base.components.KpiCard;
import ch.horizon.ui.base.components.KpiComparisonLayout;
import ch.horizon.ui.base.util.FormatUtil;
import ch.horizon.ui.base.workbench.WorkbenchContextActions;
import ch.horizon.ui.base.workbench.WorkbenchGridAction;
import ch.horizon.ui.base.workbench.WorkbenchGridActions;
import ch.horizon.ui.base.workbench.mobile.MobileEntityCardDefinition;
import ch.horizon.ui.finance.service.consulting.ConsultingCockpitCase;
import ch.horizon.ui.finance.view.consulting.workflow.ConsultingDataGapTargetResolver;
import ch.horizon.ui.finance.view.consulting.workflow.ConsultingSectionAnchorSupport;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.badge.Badge;
import com.vaadin.flow.component.badge.BadgeVariant;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.grid.ColumnTextAlign;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridSortOrder;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.data.provider.SortDirection;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.SerializableSupplier;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.function.SignalMapper;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

public final class ConsultingPortfolioList extends ConsultingPlanningList<ProjectionPortfolio> {

  public ConsultingPortfolioList(
      ConsultingCockpitCase item,
      Function<String, String> text,
      BiFunction<String, String, String> translated,
      Runnable link,
      Consumer<ProjectionPortfolio> primary,
      Consumer<ProjectionPortfolio> edit,
      Consumer<ProjectionPortfolio> unlink) {
    addClassName("consulting-portfolio-list");
    var members = item.portfolioMembers();
    // Computed once per construction, so every action's enabled state stays fixed for the life of
    // this component.
    boolean writable = !DemoAccess.isDemo();
    Function<ProjectionPortfolio, String> label =
        member -> member.getPortfolio() == null
            ? text.apply("assets.unnamed")
            : member.getPortfolio().getLabel();
    Function<ProjectionPortfolio, String> owner =
        member -> member.getPersona() == null
            ? text.apply("assets.no-owner")
            : member.getPersona().getLabel();
    // A missing portfolio or type shows a dash. Otherwise the enum name is lower-cased and
    // appended to the "portfoliotype." prefix for translation.
    Function<ProjectionPortfolio, String> type =
        member -> member.getPortfolio() == null || member.getPortfolio().getType() == null
            ? "–"
            : translated.apply(
                "portfoliotype.", member.getPortfolio().getType().name().toLowerCase());
    // The grid and the cards show a "missing" text for a null priority, but the priority
    // comparator still sorts those members by the null value itself, last.
    Function<ProjectionPortfolio, String> priority =
        member -> member.getWithdrawalPriority() == null
            ? text.apply("assets.withdrawal-priority-missing")
            : member.getWithdrawalPriority().toString();
    Function<ProjectionPortfolio, Component> identity =
        member -> {
          var name =
              new Div(
                  new Span(label.apply(member)));
          name.addClassName("consulting-portfolio-identity");
          // Members that are not yet saved (null id) never get the primary-cash badge, even if
          // primaryCashMemberId is also null.
          if (member.getId() != null && member.getId().equals(item.primaryCashMemberId())) {
            var primaryBadge = new Badge(text.apply("assets.primary-cash.short"));
            primaryBadge.addThemeVariants(BadgeVariant.SUCCESS, BadgeVariant.SMALL);
            primaryBadge.getElement().setAttribute("title", text.apply("assets.primary-cash"));
            name.add(primaryBadge);
          }
          return name;
        };
    // A null start value renders a pending text. Otherwise the amount is shown as a sensitive
    // value in the portfolio's currency, which is null when the member has no portfolio.
    Function<ProjectionPortfolio, Component> amount =
        member ->
            member.getCalculatedStartValue() == null
                ? new Span(text.apply("assets.value.pending"))
                : FormatUtil.createSensitiveAmount(
                    member.getCalculatedStartValue(), currency(member));
    // includePrimary is true for grid rows and false for mobile card headers, because the cards
    // put the primary-cash toggle in their footer instead.
    BiFunction<ProjectionPortfolio, Boolean, Component> actions =
        (member, includePrimary) -> {
          // The same primary check as the identity badge: it decides whether the toggle offers
          // "set" or "clear" for this member.
          boolean primaryCash =
              member.getId() != null && member.getId().equals(item.primaryCashMemberId());
          List<WorkbenchGridAction> gridActions = new ArrayList<>();
          if (includePrimary) {
            // The primary toggle also needs a saved id, unlike remove and edit, which depend only
            // on writable.
            gridActions.add(
                new WorkbenchGridAction(
                    VaadinIcon.CHECK_CIRCLE,
                    text.apply(
                        primaryCash ? "assets.clear-primary-cash" : "assets.set-primary-cash"),
                    () -> primary.accept(member),
                    writable && member.getId() != null,
                    false));
          }
          gridActions.add(
              new WorkbenchGridAction(
                  VaadinIcon.UNLINK,
                  text.apply("assets.remove"),
                  () -> unlink.accept(member),
                  writable,
                  true));
          gridActions.add(
              new WorkbenchGridAction(
                  VaadinIcon.ANGLE_RIGHT,
                  text.apply("assets.edit"),
                  () -> edit.accept(member),
                  writable,
                  false));
          var rowActions = WorkbenchGridActions.createDirect(gridActions);
          // Attaches data-gap anchor tokens for the projection member and for its underlying
          // portfolio to the row actions. The portfolio token gets a null id when the member has
          // no portfolio.
          ConsultingSectionAnchorSupport.addDataGapAnchors(
              rowActions,
              ConsultingDataGapTargetResolver.anchorToken("ProjectionPortfolio", member.getId()),
              ConsultingDataGapTargetResolver.anchorToken(
                  "Portfolio",
                  member.getPortfolio() == null ? null : member.getPortfolio().getId()));
          return rowActions;
        };
    var grid = new Grid<>(ProjectionPortfolio.class, false);
    // The intersection casts throughout make the lambdas serializable, as Vaadin component state
    // may be serialized. This column renders a component but sorts by the plain label string.
    grid.addComponentColumn(identity::apply)
        .setKey("portfolio")
        .setHeader(text.apply("assets.column.portfolio"))
        .setComparator((ValueProvider<ProjectionPortfolio, String> & Serializable) label::apply)
        .setSortable(true)
        .setFlexGrow(1);
    grid.addColumn(type::apply)
        .setHeader(text.apply("assets.column.type"))
        .setKey("type")
        .setWidth("10rem")
        .setFlexGrow(0);
    grid.addComponentColumn(amount::apply)
        .setKey("value")
        .setHeader(text.apply("assets.column.value"))
        .setWidth("12rem")
        .setFlexGrow(0)
        .setTextAlign(ColumnTextAlign.END)
        .setComparator(
            Comparator.comparing(
                    ConsultingPortfolioList::currency,
                    Comparator.nullsLast(Comparator.comparing(Enum::name)))
                .thenComparing(
                    ProjectionPortfolio::getCalculatedStartValue,
                    Comparator.nullsLast(Comparator.naturalOrder())))
        .setSortable(true);
    grid.addColumn(owner::apply)
        .setKey("owner")
        .setHeader(text.apply("assets.form.owner"))
        .setComparator((ValueProvider<ProjectionPortfolio, String> & Serializable) owner::apply)
        .setSortable(true)
        .setWidth("12rem")
        .setFlexGrow(0);
    grid.addColumn(priority::apply)
        .setKey("priority")
        .setHeader(text.apply("assets.column.priority"))
        .setComparator(
            Comparator.comparing(
                ProjectionPortfolio::getWithdrawalPriority,
                Comparator.nullsLast(Comparator.naturalOrder())))
        .setSortable(true)
        .setTextAlign(ColumnTextAlign.END)
        .setWidth("8rem")
        .setFlexGrow(0);
    // Rows get all three grid actions, with includePrimary set to true.
    WorkbenchGridActions.configureDirectActionColumn(
            grid.addComponentColumn(
                (ValueProvider<ProjectionPortfolio, Component> & Serializable)
                    member -> actions.apply(member, true)),
            3)
        .setKey("actions");
    // The grid starts sorted by the portfolio name, ascending. defaultSort on the cards below uses
    // the same column key so both views start in the same order.
    grid.sort(GridSortOrder.asc(grid.getColumnByKey("portfolio")).build());
    var cards =
        MobileEntityCardDefinition.<ProjectionPortfolio>builder(
                (SerializableFunction<ProjectionPortfolio, String> & Serializable) label::apply)
            .withTitleComponent(identity::apply)
            .withHeaderAction(member -> actions.apply(member, false))
            .withFooterAction(
                member -> {
                  boolean primaryCash =
                      member.getId() != null
                          && member.getId().equals(item.primaryCashMemberId());
                  var action =
                      WorkbenchContextActions.action(
                          VaadinIcon.CHECK_CIRCLE, () -> primary.accept(member));
                  action.setText(
                      text.apply(primaryCash ? "assets.primary.clear" : "assets.primary.choose"));
                  action.setAriaLabel(
                      text.apply(
                          primaryCash ? "assets.clear-primary-cash" : "assets.set-primary-cash"));
                  action.setTooltipText(
                      text.apply(
                          primaryCash ? "assets.clear-primary-cash" : "assets.set-primary-cash"));
                  action.setEnabled(writable && member.getId() != null);
                  return action;
                })
            .addTextField(
                (SerializableSupplier<String> & Serializable)
                    () -> text.apply("assets.column.type"),
                (SerializableFunction<ProjectionPortfolio, String> & Serializable) type::apply)
            .addComponentField(
                (SerializableSupplier<String> & Serializable)
                    () -> text.apply("assets.column.value"),
                amount::apply)
            .addTextField(
                (SerializableSupplier<String> & Serializable)
                    () -> text.apply("assets.form.owner"),
                (SerializableFunction<ProjectionPortfolio, String> & Serializable) owner::apply)
            .addTextField(
                (SerializableSupplier<String> & Serializable)
                    () -> text.apply("assets.column.priority"),
                (SerializableFunction<ProjectionPortfolio, String> & Serializable) priority::apply)
            .addSortOption(
                "portfolio",
                (SerializableSupplier<String> & Serializable)
                    () -> text.apply("assets.sort-name"))
            .addSortOption(
                "owner",
                (SerializableSupplier<String> & Serializable)
                    () -> text.apply("assets.sort-owner"))
            .addSortOption(
                "value",
                (SerializableSupplier<String> & Serializable)
                    () -> text.apply("assets.sort-value"))
            .addSortOption(
                "priority",
                (SerializableSupplier<String> & Serializable)
                    () -> text.apply("assets.sort-priority"))
            .defaultSort("portfolio", SortDirection.ASCENDING)
            .summaryFieldLimit(4)
            .flatRows()
            .build();
    Button use =
        new Button(
            text.apply("assets.link-existing"),
            VaadinIcon.PLUS.create(),
            (ComponentEventListener<ClickEvent<Button>> & Serializable)
                event -> link.run());
    use.setEnabled(writable);
    // Hidden when the case has no members.
    use.setVisible(!members.isEmpty());
    use.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
    use.setAriaLabel(text.apply("assets.link-existing"));
    use.setTooltipText(text.apply("assets.link-existing"));
    // The inherited initialize receives both views, a per-member string made of the label and
    // owner joined by a space, the "assets." key prefix, and the link button. It returns a signal
    // that switches the button text below between the compact and full labels.
    Signal<Boolean> compact =
        initialize(
            members,
            grid,
            cards,
            member -> label.apply(member) + " " + owner.apply(member),
            "assets.",
            text,
            link,
            68.0,
            true,
            use);
    use.bindText(
        compact.map(
            (SignalMapper<Boolean, String> & Serializable)
                value ->
                    text.apply(value ? "assets.link.compact" : "assets.link-existing")));
    // Example: members CHF 100, CHF with no value, and EUR with no value give {CHF=100, EUR=null}.
    // This yields two cards.
    var totals = totals(members);
    // The column count is clamped to 1..3. For example, five currencies give 3 columns and one
    // currency gives 1. The layout is only added when at least one currency exists.
    var metrics = new KpiComparisonLayout(Math.max(1, Math.min(3, totals.size())));
    totals.forEach(
        (currency, value) -> {
          // The sum is marked complete only if every member in this currency has a start value. In
          // the example, CHF shows the partial label because one CHF member lacks a value.
          boolean total =
              members.stream()
                  .filter(member -> currency == currency(member))
                  .allMatch(member -> member.getCalculatedStartValue() != null);
          var card =
              new KpiCard(
                      VaadinIcon.WALLET,
                      text.apply(total ? "assets.total" : "assets.total-partial"),
                      text.apply("assets.total-unknown"))
                  .withQuietCompact()
                  .withSecondaryText(text.apply("assets.total-copy"));
          // A null total means no member in that currency had a value, so the card keeps its
          // unknown text instead of showing an amount.
          if (value != null) {
            card.withSensitiveValue(value, currency, null);
          }
          metrics.add(card);
        });
    if (!totals.isEmpty()) {
      // Inserted at child index 2 of this component.
      addComponentAtIndex(2, metrics);
    }
  }

  /**
   * Sums calculated start values per portfolio currency. Members without a currency are skipped
   * entirely.
   */
  public static Map<Currency, BigDecimal> totals(List<ProjectionPortfolio> members) {
    // Ordered by enum name, so the KPI cards appear in alphabetical currency order.
    Map<Currency, BigDecimal> totals = new TreeMap<>(Comparator.comparing(Enum::name));
    for (var member : members) {
      var currency = currency(member);
      if (currency == null) {
        continue;
      }
      // Records the currency even when none of its members has a value. A null entry therefore
      // means "currency present, total unknown" rather than zero.
      totals.putIfAbsent(currency, null);
      var value = member.getCalculatedStartValue();
      if (value != null) {
        // The first non-null value replaces the null placeholder, and later ones are added with
        // BigDecimal.add.
        totals.put(currency, totals.get(currency) == null ? value : totals.get(currency).add(value));
      }
    }
    return totals;
  }

  /**
   * Returns a new sorted list and leaves members unchanged. A null order falls back to name order.
   */
  public static List<ProjectionPortfolio> sorted(
      List<ProjectionPortfolio> members, Order order, boolean descending) {
    Comparator<ProjectionPortfolio> comparator =
        switch (order == null ? Order.NAME : order) {
          // A missing portfolio or persona sorts as an empty string, so it comes first in
          // ascending order. Name and owner comparisons ignore case.
          case NAME ->
              Comparator.comparing(
                  member ->
                      member.getPortfolio() == null ? "" : member.getPortfolio().getLabel(),
                  String.CASE_INSENSITIVE_ORDER);
          case OWNER ->
              Comparator.comparing(
                  member -> member.getPersona() == null ? "" : member.getPersona().getLabel(),
                  String.CASE_INSENSITIVE_ORDER);
          case VALUE ->
              Comparator.comparing(
                      ConsultingPortfolioList::currency,
                      Comparator.nullsLast(Comparator.comparing(Enum::name)))
                  .thenComparing(
                      ProjectionPortfolio::getCalculatedStartValue,
                      Comparator.nullsLast(Comparator.naturalOrder()));
          case PRIORITY ->
              Comparator.comparing(
                  ProjectionPortfolio::getWithdrawalPriority,
                  Comparator.nullsLast(Comparator.naturalOrder()));
        };
    // Reversing also turns nullsLast into nulls-first for the value and priority comparators. The
    // unknownLast comparator applied before it pushes those members back to the end.
    if (descending) {
      comparator = comparator.reversed();
    }
    // members lacking the sorted value stay at the end regardless of direction
    Comparator<ProjectionPortfolio> unknownLast =
        Comparator.comparing(
            member ->
                (order == Order.VALUE
                        && (currency(member) == null || member.getCalculatedStartValue() == null))
                    || (order == Order.PRIORITY && member.getWithdrawalPriority() == null));
    return members.stream()
        .sorted(
            unknownLast
                .thenComparing(comparator)
                .thenComparing(AbstractBaseEntity::getId, Comparator.nullsLast(Comparator.naturalOrder())))
        .toList();
  }

  /**
   * Returns null when the member has no portfolio. Such members are skipped in totals and are
   * treated as unknown in value sorting.
   */
  private static Currency currency(ProjectionPortfolio member) {
    return member.getPortfolio() == null ? null : member.getPortfolio().getCurrency();
  }

  /**
   * Sort orders accepted by sorted. Each constant carries the message key that is also used for
   * the matching mobile sort option text.
   */
  public enum Order {
    NAME("assets.sort-name"),
    OWNER("assets.sort-owner"),
    VALUE("assets.sort-value"),
    PRIORITY("assets.sort-priority");

    private final String key;

    Order(String key) {
      this.key = key;
    }
  }
}
