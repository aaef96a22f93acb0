/*
 * Builds one display line from a journal entry. A translated template gets {0} filled with the
 * amount and {1}, {2}, ... filled with pipe-separated target parts. The reasoning is then appended
 * in parentheses unless it is blank or equals the line.
 */
package ch.horizon.ui.finance.service;

import ch.horizon.core.model.Currency;
import ch.horizon.finance.dto.simulation.SimulationJournalEntry;
import ch.horizon.ui.base.util.FormatUtil;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.function.Function;

public final class SimulationJournalTextFormatter {

	private SimulationJournalTextFormatter() {
	}

	public static String format(SimulationJournalEntry entry, Function<String, String> translate, Currency currency) {
		// entry and translate must not be null. The fallback chain is the type-specific key, then
		// journal.entry.generic, then the empty string.
		String fallbackKey = entry.type() == null
			? "journal.entry.generic"
			: "journal.type." + entry.type().name().toLowerCase(Locale.ROOT);
		String fallback = translated(fallbackKey, translate, translated("journal.entry.generic", translate, ""));
		String base = value(entry.messageKey(), translate, fallback);
		BigDecimal amount = entry.netAmount();
		// && binds tighter than ||, so gross replaces net when net is null, or when net is zero
		// and gross is non-zero; for example, net 0 and gross 120 give 120.
		if (amount == null || amount.signum() == 0 && entry.grossAmount() != null && entry.grossAmount().signum() != 0) {
			amount = entry.grossAmount();
		}
		if (amount == null) {
			amount = entry.taxAmount();
		}
		if (amount != null) {
			// abs drops the sign, so -250 is shown as 250.
			base = base.replace("{0}", FormatUtil.formatCurrency(amount.abs(), currency));
		}
		String target = entry.portfolioName() != null ? entry.portfolioName() : entry.sourceName();
		if (target != null) {
			// Limit -1 keeps trailing empty parts, so "A||" fills {1} with A and fills {2} and {3}
			// with the fallback.
			String[] values = target.split("\\|", -1);
			for (int i = 0; i < values.length; i++) {
				base = base.replace("{" + (i + 1) + "}", value(values[i], translate, fallback));
			}
		}
		String reason = value(entry.logicReasoning(), translate, "");
		return reason.isBlank() || reason.equals(base) ? base : base + " (" + reason + ")";
	}

	private static String value(String input, Function<String, String> translate, String fallback) {
		if (input == null || input.isBlank()) {
			return fallback;
		}
		// A leading # forces translation of the rest. journal. and global. keys are translated as
		// they are, and any other text is shown literally.
		String key = input.startsWith("#") ? input.substring(1) : input;
		return input.startsWith("#") || key.startsWith("journal.") || key.startsWith("global.")
			? translated(key, translate, fallback)
			: input;
	}

	private static String translated(String key, Function<String, String> translate, String fallback) {
		String result = translate.apply(key);
		// A null or blank result, "!key!", or the key itself all count as a missing translation.
		return result == null || result.isBlank() || result.equals("!" + key + "!") || result.equals(key) ? fallback : result;
	}
}
