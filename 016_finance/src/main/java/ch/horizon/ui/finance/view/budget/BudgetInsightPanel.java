/*
 * Summarises the budget's monthly surplus or withdrawal and its share of income, using figures
 * computed by BudgetInsightPresenter. It then lists next steps: up to three edit buttons for
 * missing amounts, up to three for missing payment months, and a warning for the first payment
 * shortfall linking to the payments section. Each button passes its entry to the caller's edit
 * callback.
 */
package ch.horizon.ui.finance.view.budget;

import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.dto.budget.BudgetEntry;
import ch.horizon.finance.dto.budget.BudgetPaymentMonth;
import ch.horizon.finance.dto.budget.BudgetSnapshot;
import ch.horizon.ui.base.util.FormatUtil;
import ch.horizon.ui.util.I18nSupport;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;

import java.io.Serializable;
import java.time.format.TextStyle;
import java.util.function.Consumer;

public final class BudgetInsightPanel extends Div implements I18nSupport {
	public BudgetInsightPanel(BudgetSnapshot snapshot, Consumer<BudgetEntry> edit) {
		addClassName("budget-insights");
		BudgetInsightPresenter.Insights insights = BudgetInsightPresenter.present(snapshot);
		// The withdrawal wording is chosen from the sign of the annual surplus, while the value
		// shown is the absolute monthly surplus.
		boolean withdrawal = snapshot.summary().annualSurplus().signum() < 0;
		add(new H3(i18n(withdrawal ? "withdrawal" : "title").get()));
		Span value = new Span(FormatUtil.formatCurrency(snapshot.summary().monthlySurplus().abs(), snapshot.draft().currency()));
		value.addClassNames("budget-amount", "sensitive-data", "budget-insight-value");
		// A null share shows a fixed "unavailable" text. Otherwise the absolute value is formatted
		// in the panel's locale.
		Span share = new Span(insights.incomeShare() == null ? i18n("share.unavailable").get()
				: i18n("share").params(FormatUtil.formatDecimal(insights.incomeShare().abs(), getLocale())).get());
		share.addClassName("sensitive-data");
		add(new Div(value, new Span(" · " + i18n("monthly").get()), new Paragraph(share)),
				new Paragraph(i18n(snapshot.summary().unknownCount() > 0 ? "provisional" : withdrawal ? "withdrawal.copy" : "copy").get()));
		Div actions = new Div(); actions.addClassName("budget-insight-actions");
		// Each list is cut at three, so at most six edit buttons appear.
		insights.missingAmounts().stream().limit(3).forEach(entry -> actions.add(action(snapshot, entry, "amount", edit)));
		insights.missingPaymentMonths().stream().limit(3).forEach(entry -> actions.add(action(snapshot, entry, "month", edit)));
		// Only the first shortfall is reported, with its month named in full and the absolute
		// remaining amount. The anchor targets the element with id budget-payments.
		if (!insights.shortfalls().isEmpty()) { BudgetPaymentMonth worst = insights.shortfalls().getFirst(); Paragraph warning = new Paragraph(i18n("shortfall").params(worst.month().getDisplayName(TextStyle.FULL, getLocale()), FormatUtil.formatCurrency(worst.remaining().abs(), snapshot.draft().currency())).get()); warning.addClassName("sensitive-data"); actions.add(warning, new Anchor("#budget-payments", i18n("payments").get())); }
		// The "next" heading appears only when at least one action or warning was added.
		if (actions.getComponentCount() > 0) add(new H3(i18n("next").get()), actions);
	}

	private Button action(BudgetSnapshot snapshot, BudgetEntry entry, String reason, Consumer<BudgetEntry> edit) {
		Button action = new Button(i18n(reason).params(entry.name()).get(), VaadinIcon.PENCIL.create(), (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> edit.accept(entry));
		action.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
		// Buttons stay visible but are disabled for archived budgets and demo sessions.
		action.setEnabled(!snapshot.archived() && !DemoAccess.isDemo());
		return action;
	}

	@Override public String getI18nPrefix() { return "budget.insights."; }
}
