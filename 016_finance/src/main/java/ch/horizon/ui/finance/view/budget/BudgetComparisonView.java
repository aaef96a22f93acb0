/*
 * Shows the benchmark comparison for one budget, chosen either through the combo box or through
 * the "budget" query parameter. Two signals hold the state: current carries the loaded snapshot
 * and selected carries the matching summary shown in the selector, and select() always sets both
 * together. An effect bound to the content div re-renders whenever current changes, so every path
 * that loads a budget only calls select() and never builds components itself. Entering the route
 * clears both signals and then loads the requested id, or the first listed budget as a fallback.
 * Leaving the route runs the shared unsaved-editor check.
 */
package ch.horizon.ui.finance.view.budget;

import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.dto.budget.BudgetSnapshot;
import ch.horizon.finance.dto.budget.BudgetSummary;
import ch.horizon.finance.service.budget.BudgetService;
import ch.horizon.shell.layout.AdminLayout;
import ch.horizon.ui.base.view.BaseView;
import ch.horizon.ui.base.workbench.WorkbenchListEmptyState;
import ch.horizon.ui.base.workbench.WorkbenchPageHeader;
import ch.horizon.ui.base.workbench.WorkbenchSupportingSection;
import ch.horizon.ui.finance.view.support.FinanceHeaderIllustration;
import ch.horizon.ui.navigation.MenuEntry;
import ch.horizon.ui.navigation.NavigationService;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.data.provider.CallbackDataProvider;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeLeaveEvent;
import com.vaadin.flow.router.QueryParameters;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.function.EffectAction;
import com.vaadin.flow.signals.function.SignalComputation;
import com.vaadin.flow.signals.local.ValueSignal;

import jakarta.annotation.security.RolesAllowed;
import jakarta.persistence.EntityNotFoundException;

import java.io.Serializable;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

/**
 * Spring's prototype scope gives each navigation a fresh instance, so the signals and components
 * are never shared between views.
 */
@Service
@Scope("prototype")
@Route(value = "budget-comparison", layout = AdminLayout.class)
@RolesAllowed("USER")
@MenuEntry(icon = VaadinIcon.SCALE, titleKey = "budget.comparison.menu", order = 6, featureKey = "FINANCE_BUDGET", parentTitleKey = "finance.layout.menu.analysis")
public class BudgetComparisonView extends BaseView {
	private final BudgetService budgets;
	/**
	 * Null means no budget is loaded, and render then shows the empty state instead of the
	 * comparison.
	 */
	private final ValueSignal<BudgetSnapshot> current = new ValueSignal<>(null);
	/**
	 * Mirrors current as a summary so the combo box can show the selection without searching its
	 * own lazily fetched pages.
	 */
	private final ValueSignal<BudgetSummary> selected = new ValueSignal<>(null);
	private final ComboBox<BudgetSummary> selector = new ComboBox<>();
	private final Div content = new Div();
	private final Button back;
	private final WorkbenchPageHeader header;
	private final WorkbenchSupportingSection filters;

	public BudgetComparisonView(BudgetService budgets, NavigationService navigation) {
		super(navigation);
		this.budgets = budgets;
		addClassNames("flow-workbench", "finance-workbench", "flow-reference-workbench");
		setHeight(null);
		setSpacing(false);
		selector.setWidthFull();
		i18n("select").bindProperty(selector, "ariaLabel");
		selector.setItemLabelGenerator((ItemLabelGenerator<BudgetSummary> & Serializable) item -> BudgetLabelSupport.summary(item, i18n("people.none").get()));
		// Items are fetched page by page. The typed filter becomes the search term, and it is
		// empty when absent, which matches the listing used as the fallback in beforeEnter.
		selector.setItems((CallbackDataProvider.FetchCallback<BudgetSummary, String> & Serializable) query -> budgets.list(query.getFilter().orElse(""), false, PageRequest.of(query.getPage(), query.getPageSize())).stream());
		// The budget is loaded only when the picked id differs from the loaded snapshot. When
		// select() has already placed snapshot 7's summary here, a value with id 7 is not loaded a
		// second time.
		this.<BudgetSummary>bindValueState(selector, selected, value -> { selected.set(value); if (value != null && (current.peek() == null || !value.id().equals(current.peek().id()))) select(budgets.load(value.id())); });
		// Returns to the analysis view and carries the loaded budget's id as "budget", or passes
		// no parameters when nothing is loaded.
		back = new Button("", VaadinIcon.ARROW_LEFT.create(), (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> getUI().ifPresent(ui -> { BudgetSnapshot snapshot=current.peek(); ui.navigate(BudgetAnalysisView.class, snapshot == null ? QueryParameters.empty() : QueryParameters.simple(Map.of("budget", snapshot.id().toString()))); }));
		header = new WorkbenchPageHeader(back);
		FinanceHeaderIllustration.addTo(header, "budget-comparison", i18n("comparison.intro"));
		filters = new WorkbenchSupportingSection(selector);
		filters.bindTitle(i18n("selection"));
		filters.useAccessibleHeading();
		filters.addClassName("budget-selection");
		content.setWidthFull();
		add(header, filters, content);
		// Reading current with get() registers the dependency, so each set() on current reruns
		// render with the new snapshot.
		Signal.effect(content, (EffectAction & Serializable) () -> render(current.get()));
	}

	@Override public void beforeEnter(BeforeEnterEvent event) {
		super.beforeEnter(event);
		// Clearing first means a budget from an earlier visit never lingers, and an empty budget
		// list ends in the empty state.
		current.set(null); selected.set(null);
		String id = event.getLocation().getQueryParameters().getSingleParameter("budget").orElse(null);
		// A non-numeric value such as "abc" makes Long.valueOf throw NumberFormatException, which
		// is an IllegalArgumentException, and an unknown id throws EntityNotFoundException. Both
		// fall through to the first budget, while a successful load returns early and skips that
		// fallback.
		if (id != null) { try { select(budgets.load(Long.valueOf(id))); return; } catch (IllegalArgumentException | EntityNotFoundException ex) { /* invalid or unknown id: fall back to the first budget */ } }
		// A page of size one is enough to learn the first budget's id.
		Page<BudgetSummary> page = budgets.list("", false, PageRequest.of(0, 1));
		if (!page.isEmpty()) select(budgets.load(page.getContent().getFirst().id()));
	}

	/**
	 * Builds the summary from the snapshot so the selector shows the same budget. The benchmark
	 * panel receives this method as its callback, so budgets picked there follow the same path.
	 */
	private void select(BudgetSnapshot snapshot) { current.set(snapshot); selected.set(new BudgetSummary(snapshot.id(), snapshot.draft().name(), snapshot.draft().referenceYear(), snapshot.archived(), snapshot.personas())); }

	@Override protected void onBeforeLeave(BeforeLeaveEvent event) {
		BudgetEditorNavigation.beforeLeave(this, event, i18n("discard.title").get(), i18n("discard.body").get(), i18n("discard.confirm").get(), i18n("cancel").get());
	}

	/**
	 * Rebuilds the whole content and re-reads every translated label, which lets translateView
	 * reuse it after a locale change.
	 */
	private void render(BudgetSnapshot snapshot) {
		content.removeAll();
		setClassName("flow-reference-empty", snapshot == null);
		setClassName("flow-reference-first-use", snapshot == null);
		back.setText(i18n("comparison.back").get());
		back.setAriaLabel(i18n("comparison.back").get());
		back.setTooltipText(i18n("comparison.back").get());
		back.setVisible(snapshot != null);
		filters.setVisible(snapshot != null);
		header.setText(i18n("comparison.title").get(), i18n("comparison.description").get());
		if (snapshot == null) {
			// update(0, false) reports zero items, and the empty state's action navigates to
			// BudgetView.
			WorkbenchListEmptyState empty = new WorkbenchListEmptyState("budget.", this::getSafeTranslation, Signal.computed((SignalComputation & Serializable) () -> false), Signal.computed((SignalComputation & Serializable) () -> !DemoAccess.isDemo()), () -> true, () -> getUI().ifPresent(ui -> ui.navigate(BudgetView.class)), () -> {});
			empty.update(0, false);
			Div surface = new Div(empty);
			surface.addClassNames("flow-workbench-section", "flow-entity-workbench-section", "flow-workbench-section-standalone", "budget-empty");
			content.add(surface);
			return;
		}
		// Passing this::select means a budget picked inside the panel replaces current and
		// re-renders this view through the effect.
		WorkbenchSupportingSection comparison=new WorkbenchSupportingSection(new BudgetBenchmarkPanel(snapshot, budgets, this::select));
		comparison.bindTitle(i18n("benchmark.title"));
		content.add(comparison);
	}

	/**
	 * peek() avoids registering a signal dependency here. The null check covers a call made before
	 * this object's fields are initialised, such as one from a superclass constructor.
	 */
	@Override protected void translateView() { if (content != null) render(current.peek()); }
	@Override public String getHeaderText() { return i18n("comparison.title").get(); }
	@Override public String getI18nPrefix() { return "budget."; }
}
