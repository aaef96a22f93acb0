/*
 * Draws one or more numeric series as SVG polylines over a shared integer position axis. It can
 * add a legend and value ticks. The constructor drops series without points and computes one x
 * range and one y range across all remaining points, with the y range stretched to include zero.
 * It then renders each series with addSeries, which maps points to percentage coordinates through
 * coordinate() and places an endpoint marker. withValueAxis reuses the plot, axis and value range
 * stored by the constructor, so it does nothing when nothing was plotted and applies only once.
 * Without plottable series, the chart keeps its context label and gets an empty-state class.
 */
package ch.horizon.ui.finance.components.projection;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.Svg;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

/**
 * SVG projection chart with one or more series over a shared position axis.
 */
public final class RetirementProjectionSeriesChart extends Div {
	/**
	 * This margin is applied on each side of the x range. The first and last positions land at 3
	 * and 97 percent, which keeps endpoint markers inside the plot.
	 */
	private static final double HORIZONTAL_INSET_PERCENT = 3D;
	/**
	 * Plot and axis are assigned only when at least one series has points. A null plot tells
	 * withValueAxis that nothing was drawn.
	 */
	private Div plot;
	private Div axis;
	/**
	 * The shared value range, kept so withValueAxis can label ticks that match the plotted lines.
	 */
	private BigDecimal minValue;
	private BigDecimal maxValue;

	/**
	 * @param context
	 *            short context label shown above the chart
	 * @param startAxisLabel
	 *            start of the shared time axis
	 * @param endAxisLabel
	 *            end of the shared time axis
	 * @param ariaLabel
	 *            accessible chart description
	 * @param series
	 *            plotted series; each series may provide independent points
	 */
	public RetirementProjectionSeriesChart(String context, String startAxisLabel, String endAxisLabel, String ariaLabel,
			List<Series> series) {
		// Empty series are removed before anything else, so they appear neither in the legend nor
		// in the plot. A null list becomes empty.
		List<Series> visibleSeries = Objects.requireNonNullElse(series, List.<Series>of()).stream()
				.filter(item -> !item.points().isEmpty())
				.toList();
		addClassName("retirement-projection-series-chart");
		// The whole chart is exposed as one image described by the aria label. Its SVGs and
		// markers are aria-hidden.
		getElement().setAttribute("role", "img");
		getElement().setAttribute("aria-label", Objects.requireNonNullElse(ariaLabel, ""));

		Span contextLabel = new Span(Objects.requireNonNullElse(context, ""));
		contextLabel.addClassName("retirement-projection-series-chart-context");
		contextLabel.setVisible(context != null && !context.isBlank());
		add(contextLabel);
		// A single series needs no legend, so one appears only for two or more.
		if (visibleSeries.size() > 1) {
			add(legend(visibleSeries));
		}

		// The method returns before plot and axis are created, so they stay null.
		if (visibleSeries.isEmpty()) {
			addClassName("retirement-projection-series-chart--empty");
			return;
		}
		List<Point> allPoints = visibleSeries.stream().flatMap(item -> item.points().stream()).toList();
		// Every remaining series has at least one point, so these min and max always exist and the
		// fallbacks are not reached.
		int minPosition = allPoints.stream().mapToInt(Point::position).min().orElse(0);
		int maxPosition = allPoints.stream().mapToInt(Point::position).max().orElse(minPosition);
		// The value range always includes zero. For example, values 200 and 500 give a range of 0
		// to 500, and all-negative values give a maximum of 0.
		minValue = allPoints.stream().map(Point::value).min(BigDecimal::compareTo).orElse(BigDecimal.ZERO)
				.min(BigDecimal.ZERO);
		maxValue = allPoints.stream().map(Point::value).max(BigDecimal::compareTo).orElse(BigDecimal.ONE)
				.max(BigDecimal.ZERO);
		// Because zero is always inside the range, the bounds are equal only when every value is
		// zero. Widening the range to -1 to 1 keeps the division in coordinate() valid and draws
		// the zero line at mid-height (y = 1 * 80 / 2 + 10 = 50).
		if (maxValue.compareTo(minValue) == 0) {
			minValue = minValue.subtract(BigDecimal.ONE);
			maxValue = maxValue.add(BigDecimal.ONE);
		}

		plot = new Div();
		plot.addClassName("retirement-projection-series-chart-plot");
		// Comparison series sort first and primary series last. The primary line is added later in
		// DOM order and drawn on top. The sort is stable, so ties keep their input order.
		visibleSeries.stream()
				.sorted(Comparator.comparingInt(this::layerOrder))
				.forEach(item -> addSeries(plot, item, minPosition, maxPosition, minValue, maxValue));
		axis = new Div(new Span(Objects.requireNonNullElse(startAxisLabel, "")),
				new Span(Objects.requireNonNullElse(endAxisLabel, "")));
		axis.addClassName("retirement-projection-series-chart-axis");
		add(plot, axis);
	}

	/** Adds five absolute value ticks while preserving the shared year axis. */
	public RetirementProjectionSeriesChart withValueAxis(String title, Function<BigDecimal, String> formatter) {
		// Without a plot there is nothing to annotate. The marker class makes repeated calls
		// no-ops.
		if (plot == null || hasClassName("retirement-projection-series-chart--value-axis")) {
			return this;
		}
		addClassName("retirement-projection-series-chart--value-axis");
		// Plot and axis are detached and re-added inside the value layout next to the tick column.
		remove(plot, axis);
		Span heading = new Span(title);
		heading.addClassName("retirement-projection-value-axis-title");
		Div ticks = new Div();
		ticks.addClassName("retirement-projection-value-axis");
		// Five ticks run from the maximum down to the minimum. With a range of 0 to 400, they read
		// 400, 300, 200, 100 and 0 at tops of 10, 30, 50, 70 and 90 percent. That matches the 10
		// to 90 percent band used by coordinate(), so gridlines line up with plotted values.
		for (int index = 0; index <= 4; index++) {
			// Dividing by four always gives a terminating decimal (0, 0.25, 0.5, 0.75, 1), so
			// divide without a scale does not throw.
			BigDecimal fraction = BigDecimal.valueOf(index).divide(BigDecimal.valueOf(4));
			BigDecimal tickValue = maxValue.subtract(maxValue.subtract(minValue).multiply(fraction));
			Span tick = new Span(formatter.apply(tickValue));
			// Tick labels reveal amounts, so they carry the sensitive-data class like the values
			// elsewhere.
			tick.addClassNames("retirement-projection-value-tick", "sensitive-data");
			tick.getStyle().set("top", (10 + index * 20) + "%");
			ticks.add(tick);
			Div line = new Div();
			line.addClassName("retirement-projection-value-gridline");
			line.getStyle().set("top", (10 + index * 20) + "%");
			plot.add(line);
		}
		Div chart = new Div(ticks, plot, new Span(), axis);
		chart.addClassName("retirement-projection-value-layout");
		add(heading, chart);
		return this;
	}

	private Div legend(List<Series> series) {
		Div legend = new Div();
		legend.addClassName("retirement-projection-series-chart-legend");
		series.forEach(item -> {
			Span marker = new Span();
			marker.addClassNames("retirement-projection-series-chart-legend-marker",
					"retirement-projection-series-chart-series--" + item.variant().cssName());
			marker.getElement().setAttribute("aria-hidden", "true");
			Span title = new Span(item.label());
			title.addClassName("retirement-projection-series-chart-legend-title");
			Span detail = new Span(item.detail());
			detail.addClassName("retirement-projection-series-chart-legend-detail");
			// The detail span is hidden when blank; the three-argument Series constructor always
			// leaves it blank.
			detail.setVisible(!item.detail().isBlank());
			Span copy = new Span(title, detail);
			copy.addClassName("retirement-projection-series-chart-legend-copy");
			Span entry = new Span(marker, copy);
			entry.addClassNames("retirement-projection-series-chart-legend-item",
					"retirement-projection-series-chart-series--" + item.variant().cssName());
			legend.add(entry);
		});
		return legend;
	}

	private void addSeries(Div plot, Series series, int minPosition, int maxPosition, BigDecimal minValue,
			BigDecimal maxValue) {
		// Sorting by position makes the polyline run left to right whatever the input order.
		List<Coordinate> coordinates = series.points().stream()
				.sorted(Comparator.comparingInt(Point::position))
				.map(point -> coordinate(point, minPosition, maxPosition, minValue, maxValue))
				.toList();

		// SVG y grows downward, so 100 minus y flips the value. For example, x 3 and y 10 becomes
		// the pair "3,90".
		String points = String.join(" ", coordinates.stream()
				.map(coordinate -> number(coordinate.x()) + "," + number(100D - coordinate.y()))
				.toList());
		// The 0 to 100 viewBox with preserveAspectRatio none stretches to the container, so the
		// percentage coordinates map directly onto the plot area.
		Svg line = new Svg("""
				<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 100 100" preserveAspectRatio="none" aria-hidden="true" focusable="false">
				  <polyline class="retirement-projection-series-chart-polyline" points="%s"></polyline>
				</svg>
				""".formatted(points));
		line.addClassNames("retirement-projection-series-chart-series-svg",
				"retirement-projection-series-chart-series--" + series.variant().cssName());
		line.getElement().setAttribute("aria-hidden", "true");
		// The last sorted coordinate is the rightmost point. The list is never empty because empty
		// series were filtered out.
		Coordinate endpoint = coordinates.getLast();
		Span endpointMarker = new Span();
		endpointMarker.addClassNames("retirement-projection-series-chart-endpoint",
				"retirement-projection-series-chart-series--" + series.variant().cssName());
		// The endpoint y is passed unflipped, as a percentage from the bottom, unlike the polyline
		// points.
		endpointMarker.getElement().getStyle()
				.set("--retirement-projection-endpoint-x", number(endpoint.x()) + "%")
				.set("--retirement-projection-endpoint-y", number(endpoint.y()) + "%");
		endpointMarker.getElement().setAttribute("aria-hidden", "true");
		plot.add(line, endpointMarker);
	}

	/**
	 * Primary gets the higher key, so it sorts after comparison series and renders on top.
	 */
	private int layerOrder(Series series) {
		return series.variant() == Variant.PRIMARY ? 1 : 0;
	}

	private Coordinate coordinate(Point point, int minPosition, int maxPosition, BigDecimal minValue,
			BigDecimal maxValue) {
		// For positions 2025 to 2045, position 2035 gives x = 3 + 10 * 94 / 20 = 50. When all
		// points share one position, x sits at the left inset.
		double x = maxPosition == minPosition
				? HORIZONTAL_INSET_PERCENT
				: HORIZONTAL_INSET_PERCENT
						+ (point.position() - minPosition) * (100D - HORIZONTAL_INSET_PERCENT * 2)
						/ (maxPosition - minPosition);
		BigDecimal range = maxValue.subtract(minValue);
		// Values map into the 10 to 90 band measured from the bottom. With a range of 0 to 500, a
		// value of 250 gives 250 * 80 / 500 + 10 = 50. The division keeps six decimals.
		double y = range.signum() == 0
				? 50D
				: point.value().subtract(minValue).multiply(BigDecimal.valueOf(80))
						.divide(range, 6, RoundingMode.HALF_UP)
						.add(BigDecimal.TEN)
						.doubleValue();
		return new Coordinate(x, y);
	}

	/**
	 * Rounds to three decimals and strips trailing zeros. toPlainString avoids exponent notation:
	 * 50.000 strips to 5E+1 but prints "50", and 3.14159 prints "3.142".
	 */
	private String number(double value) {
		return BigDecimal.valueOf(value).setScale(3, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
	}

	/**
	 * Chart point on an ordered integer position axis.
	 *
	 * @param position
	 *            horizontal coordinate represented by this value
	 * @param value
	 *            vertical value at this position
	 */
	public record Point(int position, BigDecimal value) {

		/**
		 * A null value is plotted as zero rather than failing later in the range and coordinate
		 * arithmetic.
		 */
		public Point {
			value = Objects.requireNonNullElse(value, BigDecimal.ZERO);
		}
	}

	/**
	 * Immutable line definition for a projection series.
	 *
	 * @param label
	 *            concise series name for the plot legend
	 * @param detail
	 *            short identity detail shown next to the label
	 * @param variant
	 *            visual role of the line
	 * @param points
	 *            projection values to render
	 */
	public record Series(String label, String detail, Variant variant, List<Point> points) {
		/**
		 * A convenience form that leaves the legend detail empty.
		 */
		public Series(String label, Variant variant, List<Point> points) {
			this(label, "", variant, points);
		}

		public Series {
			label = Objects.requireNonNullElse(label, "");
			detail = Objects.requireNonNullElse(detail, "");
			variant = Objects.requireNonNullElse(variant, Variant.PRIMARY);
			// The points are copied into an unmodifiable list and a null list becomes empty;
			// List.copyOf rejects null elements.
			points = List.copyOf(Objects.requireNonNullElseGet(points, ArrayList::new));
		}
	}

	/** Visual treatment of a chart series. */
	public enum Variant {
		/**
		 * Each constant's cssName becomes the suffix of the series modifier class used on the
		 * line, marker and legend.
		 */
		PRIMARY("primary"),
		COMPARISON("comparison");

		private final String cssName;

		Variant(String cssName) {
			this.cssName = cssName;
		}

		private String cssName() {
			return cssName;
		}
	}

	/**
	 * Percentages in the 0 to 100 viewBox, with y measured from the bottom.
	 */
	private record Coordinate(double x, double y) {
	}
}
