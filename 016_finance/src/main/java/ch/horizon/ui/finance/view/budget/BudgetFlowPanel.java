/*
 * Draws a ribbon diagram that splits income across the expense areas, for either monthly or annual
 * amounts. The branches are every expense area row plus a "remaining" branch when income exceeds
 * expenses. When expenses exceed income, the source also shows the difference as assets. Each
 * ribbon's width is its share of a 40-unit stack on the left, and the ribbons fan out to
 * destination rows spaced 60 units apart on the right.
 */
package ch.horizon.ui.finance.view.budget;

import ch.horizon.finance.dto.budget.BudgetSnapshot;
import ch.horizon.finance.model.budget.BudgetDirection;
import ch.horizon.ui.base.util.FormatUtil;
import ch.horizon.ui.util.I18nSupport;

import com.vaadin.flow.component.Svg;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Span;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public final class BudgetFlowPanel extends Div implements I18nSupport {
	private record Branch(String label, BigDecimal amount) {}

	public BudgetFlowPanel(BudgetSnapshot snapshot, boolean annual) {
		addClassName("budget-auto-flow");
		add(new H3(i18n("title").get()), new Paragraph(i18n("copy").get()));
		BigDecimal income = annual ? snapshot.summary().annualIncome() : snapshot.summary().monthlyIncome();
		BigDecimal expenses = annual ? snapshot.summary().annualExpenses() : snapshot.summary().monthlyExpenses();
		// Using the larger total keeps the stacked bands within 40 units when spending exceeds
		// income. For example, income 3000 and expenses 4000 give funding 4000.
		BigDecimal funding = income.max(expenses);
		List<Branch> branches = new ArrayList<>();
		BudgetAnalysisPresenter.rows(snapshot, "areas", "", "").stream()
				.filter(row -> row.direction() == BudgetDirection.EXPENSE)
				.forEach(row -> branches.add(new Branch(row.label(), annual ? row.annual() : row.monthly())));
		if (income.compareTo(expenses) > 0) branches.add(new Branch(i18n("remaining").get(), income.subtract(expenses)));
		Div source = new Div(new Span(i18n("income").get()), money(snapshot, income));
		source.addClassName("budget-auto-flow-source");
		if (expenses.compareTo(income) > 0) source.add(new Span(i18n("assets").get()), money(snapshot, expenses.subtract(income)));
		Div destinations = new Div();
		destinations.addClassName("budget-auto-flow-destinations");
		// The height is at least 160, with 60 per row, so 4 branches give 240.
		int height = Math.max(160, branches.size() * 60);
		StringBuilder paths = new StringBuilder();
		// Centres the 40-unit stack vertically, so a height of 240 starts the stack at (240 - 40)
		// / 2 = 100.
		double start = (height - 40d) / 2d;
		for (int index = 0; index < branches.size(); index++) {
			Branch branch = branches.get(index);
			// Zero funding gives every branch a fraction of 0 instead of dividing by zero.
			double fraction = funding.signum() == 0 ? 0d : branch.amount().divide(funding, 12, RoundingMode.HALF_UP).doubleValue();
			double band = fraction * 40d;
			// The target is the vertical centre of the row, so rows 0, 1 and 2 land at 30, 90 and
			// 150.
			double target = index * 60d + 30d;
			// A branch of 1600 out of 4000 funding gets a band of 16 starting at 100, so its path
			// runs from y 108 to its row centre with stroke width 16. Zero-width bands emit no
			// path.
			if (band > 0) paths.append("<path d=\"M 0 ").append(start + band / 2d).append(" C 50 ")
					.append(start + band / 2d).append(" 50 ").append(target).append(" 100 ").append(target)
					.append("\" stroke-width=\"").append(band).append("\"/>");
			start += band;
			Div row = new Div(new Span(branch.label()), money(snapshot, branch.amount()));
			row.addClassName("budget-auto-flow-destination");
			destinations.add(row);
		}
		// The viewBox is 100 units wide, and preserveAspectRatio none stretches the drawing to the
		// element's size.
		Svg ribbons = new Svg("<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 100 " + height + "\" preserveAspectRatio=\"none\"><g fill=\"none\" stroke=\"currentColor\">" + paths + "</g></svg>");
		ribbons.addClassName("budget-auto-flow-ribbons");
		// Hidden from assistive technology because the destination rows carry the same labels and
		// amounts.
		ribbons.getElement().setAttribute("aria-hidden", "true");
		Div flow = new Div(source, ribbons, destinations);
		flow.addClassName("budget-auto-flow-layout");
		add(flow);
		if (snapshot.summary().unknownCount() > 0) add(new Paragraph(i18n("incomplete").get()));
		add(new Paragraph(i18n(annual ? "annual" : "monthly").get()));
	}

	private Span money(BudgetSnapshot snapshot, BigDecimal amount) {
		Span value = new Span(FormatUtil.formatCurrency(amount, snapshot.draft().currency()));
		value.addClassNames("budget-amount", "sensitive-data");
		return value;
	}

	@Override public String getI18nPrefix() { return "budget.flow."; }
}
