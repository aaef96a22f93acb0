package ch.horizon.ui.finance.components.projection;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;

import java.math.BigDecimal;
import java.util.Objects;

/**
 * Temporal outcome block with explicit start and change metrics.
 */
public final class RetirementProjectionOutcome extends Div {

	private final Div primaryCard = new Div();
	private final Div primarySupportingContent = new Div();
	private Div primaryAside;

	/**
	 * @param primaryValue
	 *            final projected value and its personal explanation
	 * @param startMetric
	 *            value at the beginning of the projection period
	 * @param changeMetric
	 *            signed change between start and final projection
	 */
	public RetirementProjectionOutcome(Value primaryValue, Metric startMetric, Metric changeMetric) {
		// Fail fast here: all three parts are read immediately to build the card.
		Objects.requireNonNull(primaryValue);
		Objects.requireNonNull(startMetric);
		Objects.requireNonNull(changeMetric);
		addClassName("retirement-projection-outcome");

		primaryCard.addClassName("retirement-projection-outcome-primary");
		Div primaryBody = new Div();
		primaryBody.addClassName("retirement-projection-outcome-primary-body");
		Span primaryLabel = new Span(primaryValue.label());
		primaryLabel.addClassName("retirement-projection-outcome-primary-label");
		Span primaryAmount = valueSpan(primaryValue.value(),
				"retirement-projection-outcome-primary-value", primaryValue.sensitive());
		Span primaryContext = new Span(primaryValue.context());
		primaryContext.addClassName("retirement-projection-outcome-primary-context");
		// Value guarantees a non-null context, so isBlank cannot fail. A blank explanation is
		// hidden rather than left as an empty line.
		primaryContext.setVisible(!primaryValue.context().isBlank());
		primarySupportingContent.addClassName("retirement-projection-outcome-primary-supporting");
		// The supporting container is placed last in the body, so content added later appears
		// below the explanation. It stays in the body whether or not an aside is set.
		primaryBody.add(primaryLabel, primaryAmount, primaryContext, primarySupportingContent);
		primaryCard.add(primaryBody);

		Div metrics = new Div(metric(startMetric, "start"), metric(changeMetric, "change"));
		metrics.addClassName("retirement-projection-outcome-metrics");
		add(primaryCard, metrics);
	}

	/**
	 * Adds content within the primary projection card, independent of a custom
	 * {@link #setPrimaryAside(Component) value aside}.
	 *
	 * @param components
	 *            components to append after the primary value and explanation
	 */
	public void addPrimarySupportingContent(Component... components) {
		primarySupportingContent.add(components);
	}

	/**
	 * Installs a custom summary for the right side of the primary projection card. Passing {@code null} restores the
	 * plain single-column layout.
	 */
	public void setPrimaryAside(Component component) {
		// The previous aside and the modifier class are always cleared first. Repeated calls leave
		// at most one aside, and null simply leaves them cleared.
		if (primaryAside != null) {
			primaryAside.removeFromParent();
		}
		primaryAside = null;
		primaryCard.removeClassName("retirement-projection-outcome-primary--with-aside");
		if (component == null) {
			return;
		}
		primaryAside = new Div(component);
		primaryAside.addClassName("retirement-projection-outcome-primary-aside");
		primaryCard.addClassName("retirement-projection-outcome-primary--with-aside");
		primaryCard.add(primaryAside);
	}

	/** Converts a signed delta into a tone while treating {@code null} as neutral. */
	public static Tone toneForChange(BigDecimal change) {
		// signum ignores scale, so 0.00 is neutral like null. -0.01 becomes NEGATIVE.
		int sign = Objects.requireNonNullElse(change, BigDecimal.ZERO).signum();
		return sign < 0 ? Tone.NEGATIVE : sign > 0 ? Tone.POSITIVE : Tone.NEUTRAL;
	}

	private Div metric(Metric metric, String variant) {
		Div card = new Div();
		// Base, position (start or change) and tone classes together select the metric's styling.
		card.addClassNames("retirement-projection-outcome-metric",
				"retirement-projection-outcome-metric--" + variant,
				"retirement-projection-outcome-metric--" + metric.tone().cssName());
		Span label = new Span(metric.label());
		label.addClassName("retirement-projection-outcome-metric-label");
		Span value = valueSpan(metric.value(), "retirement-projection-outcome-metric-value", metric.sensitive());
		card.add(label, value);
		return card;
	}

	private Span valueSpan(String value, String className, boolean sensitive) {
		Span span = new Span(value);
		span.addClassName(className);
		if (sensitive) {
			span.addClassName("sensitive-data");
		}
		return span;
	}

	/**
	 * Primary projection value and its accessible explanation.
	 *
	 * @param label
	 *            concise projection heading
	 * @param value
	 *            formatted projected value
	 * @param context
	 *            localized explanation of the projection method and period
	 * @param sensitive
	 *            whether the value is marked as sensitive data
	 */
	public record Value(String label, String value, String context, boolean sensitive) {

		public Value {
			label = Objects.requireNonNullElse(label, "");
			value = Objects.requireNonNullElse(value, "-");
			context = Objects.requireNonNullElse(context, "");
		}
	}

	/**
	 * Compact projection metric.
	 *
	 * @param label
	 *            localized metric label
	 * @param value
	 *            formatted metric value
	 * @param tone
	 *            value interpretation
	 * @param sensitive
	 *            whether the value is marked as sensitive data
	 */
	public record Metric(String label, String value, Tone tone, boolean sensitive) {

		public Metric {
			label = Objects.requireNonNullElse(label, "");
			value = Objects.requireNonNullElse(value, "-");
			// The neutral default keeps metric() from failing on tone().cssName().
			tone = Objects.requireNonNullElse(tone, Tone.NEUTRAL);
		}
	}

	/** Semantic interpretation of a projection metric. */
	public enum Tone {
		NEUTRAL("neutral"),
		POSITIVE("positive"),
		NEGATIVE("negative");

		private final String cssName;

		Tone(String cssName) {
			this.cssName = cssName;
		}

		private String cssName() {
			return cssName;
		}
	}
}
