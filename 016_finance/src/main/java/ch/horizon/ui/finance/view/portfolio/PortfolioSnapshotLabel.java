/*
 * Builds a snapshot label: its date, plus the formatted amount unless privacy is on or no amount
 * is set.
 */
package ch.horizon.ui.finance.view.portfolio;

import ch.horizon.core.model.Currency;
import ch.horizon.finance.model.portfolio.PortfolioSnapshot;
import ch.horizon.ui.base.util.FormatUtil;

import java.util.Locale;

record PortfolioSnapshotLabel(PortfolioSnapshot snapshot,
		Currency currency,
		Locale locale,
		boolean privacy) {

	String getLabel() {
		String date = FormatUtil.formatDate(snapshot.getSnapshotDate(), locale);
		if (privacy
				|| snapshot.getAmount() == null) {
			return date;
		}
		// Without a currency, the amount is formatted without a currency.
		String amount = currency == null ? FormatUtil.formatCurrency(snapshot.getAmount())
				: FormatUtil.formatCurrency(snapshot.getAmount(), currency);
		return date + " \u00B7 " + amount;
	}
}
