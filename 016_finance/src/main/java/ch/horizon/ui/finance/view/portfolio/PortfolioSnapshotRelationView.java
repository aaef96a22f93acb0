/*
 * Spring-managed, role- and feature-gated route that lists one portfolio's snapshots. It plugs a
 * two-column grid, a mobile card layout, a form and a snapshot dialog into the shared portfolio
 * record relation shell. Lookups are scoped through the portfolio id, and amounts are shown with
 * the parent portfolio's currency when it has one.
 */
package ch.horizon.ui.finance.view.portfolio;

import ch.horizon.finance.domain.portfolio.PortfolioSnapshotSearch;
import ch.horizon.finance.model.portfolio.Portfolio;
import ch.horizon.finance.model.portfolio.PortfolioSnapshot;
import ch.horizon.finance.service.portfolio.PortfolioService;
import ch.horizon.finance.service.portfolio.PortfolioSnapshotService;
import ch.horizon.shell.layout.AdminLayout;
import ch.horizon.ui.base.util.FormatUtil;
import ch.horizon.ui.base.workbench.WorkbenchGridActions;
import ch.horizon.ui.base.workbench.mobile.MobileEntityCardDefinition;
import ch.horizon.ui.finance.dialog.portfolio.PortfolioSnapshotDialog;
import ch.horizon.ui.finance.form.portfolio.PortfolioSnapshotForm;
import ch.horizon.ui.navigation.FeatureAccess;
import ch.horizon.ui.navigation.NavigationService;

import com.vaadin.flow.component.grid.ColumnTextAlign;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridSortOrder;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.data.provider.SortDirection;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.SerializableSupplier;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.io.Serializable;
import java.time.Clock;
import java.util.Collections;
import java.util.Optional;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
@Route(value = "portfoliosnapshotrelation", layout = AdminLayout.class)
@RolesAllowed("USER")
@FeatureAccess("FINANCE_PORTFOLIO")
public class PortfolioSnapshotRelationView extends PortfolioRecordRelationView<PortfolioSnapshot, PortfolioSnapshotSearch, PortfolioSnapshotService> {

	/**
	 * Builds the grid and form at construction, so the relation view is initialized before any
	 * routing callback.
	 */
	public PortfolioSnapshotRelationView(
			PortfolioSnapshotService service,
			PortfolioService portfolioService,
			NavigationService navigationService,
			Clock clock) {
		super(PortfolioSnapshot.class,
				PortfolioSnapshotSearch.class,
				service,
				portfolioService,
				navigationService,
				clock,
				"portfoliosnapshot");
		initializeRelationView(createGrid(), new PortfolioSnapshotForm(clock));
	}

	@Override
	protected PortfolioSnapshotDialog createRecordDialog(Portfolio parent,
			PortfolioSnapshot record,
			Runnable changed,
			Runnable deleteAction) {
		// The dialog receives the list refresh and the parent-scoped delete action from the shell.
		return new PortfolioSnapshotDialog(parent,
				record,
				getService(),
				changed,
				deleteAction,
				clock);
	}

	@Override
	protected void fillSearchByIdRelation(PortfolioSnapshotSearch search, long id) {
		// Restricts id lookups to snapshots of the given portfolio; the shell passes 0 when no
		// parent is loaded.
		search.setPortfolioId(id);
	}

	private Grid<PortfolioSnapshot> createGrid() {
		Grid<PortfolioSnapshot> grid = new Grid<>(PortfolioSnapshot.class);
		grid.addClassName("portfoliosnapshot-workbench-main-grid");
		// Clears the columns the bean-type grid creates automatically, so only the ones defined
		// here appear.
		grid.removeAllColumns();
		Grid.Column<PortfolioSnapshot> date = grid.addColumn((ValueProvider<PortfolioSnapshot, String> & Serializable) item -> FormatUtil.formatDate(item.getSnapshotDate(), getLocale()))
				.setKey("snapshotDate")
				.setSortProperty("snapshotDate")
				.setSortable(true)
				.setAutoWidth(false)
				.setWidth("12rem")
				.setFlexGrow(0);
		// Fills the remaining width and right-aligns the amounts.
		grid.addComponentColumn((ValueProvider<PortfolioSnapshot, com.vaadin.flow.component.Component> & Serializable) this::amountComponent)
				.setKey("amount")
				.setSortProperty("amount")
				.setSortable(true)
				.setAutoWidth(false)
				.setWidth("12rem")
				.setFlexGrow(1)
				.setTextAlign(ColumnTextAlign.END);
		// Row action opens the snapshot through navigate, which reloads it within the parent
		// before editing.
		WorkbenchGridActions.configureOpenDetailsColumn(grid.addComponentColumn((ValueProvider<PortfolioSnapshot, com.vaadin.flow.component.Component> & Serializable) item -> WorkbenchGridActions.openDetails(i18n("open").get(),
				() -> navigate(item))))
				.setKey("actions");
		// Shows the newest snapshots first by default.
		grid.sort(Collections.singletonList(new GridSortOrder<>(date, SortDirection.DESCENDING)));
		return grid;
	}

	@Override
	protected Optional<MobileEntityCardDefinition<PortfolioSnapshot>> getMobileCardDefinition() {
		// Mirrors the desktop grid: the date is the title, the amount is a field, and sorting by
		// date is descending by default.
		return Optional.of(MobileEntityCardDefinition.<PortfolioSnapshot>builder((SerializableFunction<PortfolioSnapshot, String> & Serializable) item -> FormatUtil.formatDate(item.getSnapshotDate(), getLocale()))
				.<PortfolioSnapshot>withTitleComponent((SerializableFunction<PortfolioSnapshot, com.vaadin.flow.component.Component> & Serializable) item -> WorkbenchGridActions
						.mobileIdentity(new Span(FormatUtil.formatDate(item.getSnapshotDate(), getLocale()))))
				.addFullWidthComponentField((SerializableSupplier<String> & Serializable) () -> i18n("amount").get(),
						(SerializableFunction<PortfolioSnapshot, com.vaadin.flow.component.Component> & Serializable) this::amountComponent)
				.addSortOption("snapshotDate", (SerializableSupplier<String> & Serializable) () -> i18n("snapshotDate").get())
				.addSortOption("amount", (SerializableSupplier<String> & Serializable) () -> i18n("amount").get())
				.defaultSort("snapshotDate", SortDirection.DESCENDING)
				.flatRows()
				.fillAvailableHeight()
				.build());
	}

	private Span amountComponent(PortfolioSnapshot snapshot) {
		// When there is no parent or the parent has no currency, the map chain is empty and the
		// fallback below is used.
		return getRelationEntity()
				.map(Portfolio::getCurrency)
				.map(currency -> FormatUtil.createSensitiveAmount(snapshot.getAmount(), currency))
				.orElseGet(() -> {
					// Formats the amount without a currency and adds a missing-currency note, and
					// still marks it as sensitive data.
					Span value = new Span(FormatUtil.formatCurrency(snapshot.getAmount())
							+ " \u00B7 "
							+ i18n("currency.missing").prefix("portfolio.view.").get());
					value.addClassName("sensitive-data");
					return value;
				});
	}

}
