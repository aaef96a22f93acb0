/*
 * Turns consulting cockpit values into display text: workflow step and projection labels,
 * simulation status texts, resolved messages, and formatted probabilities, percentages and money
 * amounts. Each text lookup goes through a Function from key to text supplied by the caller, so
 * the class holds no bundle or locale of its own. Simulation texts come from
 * ConsultingSimulationFreshnessFormatter unless the case has a demo result.
 */
package ch.horizon.ui.finance.view.consulting.shared;

import ch.horizon.core.model.Currency;
import ch.horizon.finance.model.projection.ProjectionType;
import ch.horizon.ui.base.util.FormatUtil;
import ch.horizon.ui.finance.service.consulting.ConsultingCockpitCase;
import ch.horizon.ui.finance.service.consulting.ConsultingSimulationFreshnessFormatter;
import ch.horizon.ui.finance.view.consulting.workflow.ConsultingWorkflowStep;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.function.Function;

/** Shared text and formatting helpers for consulting cockpit sections. */
public final class ConsultingCockpitTextSupport {

	private ConsultingCockpitTextSupport() {
	}

	/**
	 * A null step falls back to DATA_CHECK's "progress.data". Most steps use progress keys, while
	 * ADVISOR and TASKS use section keys and COMPARISON uses the compare phase title.
	 */
	public static String workflowStepLabel(ConsultingWorkflowStep step, Function<String, String> text) {
		return switch (step != null ? step : ConsultingWorkflowStep.DATA_CHECK) {
			case CASE -> text.apply("progress.case");
			case BASELINE -> text.apply("progress.baseline");
			case PERSONAS -> text.apply("progress.personas");
			case SCENARIO -> text.apply("progress.scenario");
			case ASSETS -> text.apply("progress.assets");
			case CASHFLOWS -> text.apply("progress.cashflows");
			case REAL_ESTATE -> text.apply("progress.real-estates");
			case TARGET_ALLOCATION -> text.apply("progress.target-allocation");
			case ADVISOR -> text.apply("section.advisor");
			case DATA_CHECK -> text.apply("progress.data");
			case TASKS -> text.apply("section.tasks");
			case SIMULATION -> text.apply("progress.simulation");
			case COMPARISON -> text.apply("phase.compare.title");
		};
	}

	/**
	 * A null type gives null, not "-", so callers must handle the missing label.
	 */
	public static String projectionTypeLabel(ProjectionType type, Function<String, String> text) {
		return type != null ? text.apply(type.getKey()) : null;
	}

	/**
	 * A demo result wins over the freshness state; otherwise the freshness derived from the case
	 * (a null item included) is turned into a label.
	 */
	public static String simulationStatusLabel(ConsultingCockpitCase item, Function<String, String> text) {
		if ((item != null) && item.hasDemoResult()) {
			return text.apply("simulation.status.demo");
		}
		return ConsultingSimulationFreshnessFormatter.statusLabel(
				ConsultingSimulationFreshnessFormatter.fromCase(item),
				text);
	}

	/**
	 * Same demo-first order as simulationStatusLabel; the locale is handed to the formatter for
	 * the detail text.
	 */
	public static String simulationStatusDetail(ConsultingCockpitCase item, Locale locale, Function<String, String> text) {
		if ((item != null) && item.hasDemoResult()) {
			return text.apply("demo.result-ready");
		}
		return ConsultingSimulationFreshnessFormatter.statusDetail(
				ConsultingSimulationFreshnessFormatter.fromCase(item),
				locale,
				text);
	}

	/**
	 * Blank input gives "". The trimmed value is tested and used as the key, but a non-key comes
	 * back untrimmed: " case.title " looks up "case.title", while "Review in progress" is returned
	 * as is.
	 */
	public static String resolveMessage(String value, Function<String, String> translation) {
		if ((value == null) || value.isBlank()) {
			return "";
		}
		String trimmed = value.trim();
		return isTranslationKey(trimmed) ? translation.apply(trimmed) : value;
	}

	/**
	 * Expects a fraction: 0.0755 becomes 7.55, rounds HALF_UP to 7.6 and prints "7.6%";
	 * toPlainString avoids exponent notation.
	 */
	public static String formatProbability(BigDecimal probability) {
		if (probability == null) {
			return "-";
		}
		return probability.multiply(BigDecimal.valueOf(100L))
				.setScale(1, RoundingMode.HALF_UP)
				.toPlainString() + "%";
	}

	/**
	 * Expects a value already in percent, with no scaling: 3.14159 becomes "3.14%".
	 */
	public static String formatPercent(BigDecimal value) {
		if (value == null) {
			return "-";
		}
		return value.setScale(2, RoundingMode.HALF_UP).toPlainString() + "%";
	}

	/**
	 * A null amount formats as zero, and a null currency as CHF.
	 */
	public static String formatMoney(BigDecimal value, Currency currency) {
		return FormatUtil.formatCurrency(value != null ? value : BigDecimal.ZERO,
				currency != null ? currency : Currency.CHF);
	}

	/**
	 * A "#" prefix always marks a key. Otherwise the value needs a dot, no spaces, and only
	 * letters, digits, "_", "." or "-": "progress.case" qualifies, "Done" does not, and a number
	 * such as "3.5" also qualifies.
	 */
	private static boolean isTranslationKey(String value) {
		if (value.startsWith("#")) {
			return true;
		}
		return value.contains(".") && !value.contains(" ") && value.matches("[A-Za-z0-9_.-]+");
	}
}
