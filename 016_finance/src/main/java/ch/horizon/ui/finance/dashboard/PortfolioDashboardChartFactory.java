/*
 * Builds the portfolio dashboard's chart panels as Vaadin components: a line chart of the
 * performance history, and two donut charts with legends for the portfolio and asset breakdowns.
 * createVisuals puts all three together, and performancePanel can be called on its own to rebuild
 * only the history panel. Each panel shows its chart or falls back to an icon with text, and all
 * visible labels go through the injected key-to-text function. Values are mapped onto a 0–100
 * coordinate space shared by the SVG viewBoxes. Donut segments and legend rows carry matching
 * numbered target classes.
 */
package ch.horizon.ui.finance.dashboard;

import ch.horizon.core.model.Currency;
import ch.horizon.ui.base.util.FormatUtil;
import ch.horizon.ui.finance.util.FinanceChartPalette;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.Svg;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/**
 * CSS/SVG primitives for the portfolio dashboard. Titles, accessible summaries and empty states are
 * resolved through the supplied text function.
 */
final class PortfolioDashboardChartFactory {

   /**
    * Six CSS custom-property colours, indexed by FinanceChartPalette.slot(colorKey) minus one, so
    * the slot is a 1-based position; a slot outside 1 to 6 makes the lookup throw
    * ArrayIndexOutOfBoundsException.
    */
   private static final String[] CHART_COLORS = {
         "var(--dashboard-chart-category-1)",
         "var(--dashboard-chart-category-2)",
         "var(--dashboard-chart-category-3)",
         "var(--dashboard-chart-category-4)",
         "var(--dashboard-chart-category-5)",
         "var(--dashboard-chart-category-6)"
   };

   /**
    * Maps an i18n key to display text; titles, aria labels and empty-state copy all go through it,
    * so the caller decides the lookup prefix and context.
    */
   private final Function<String, String> text;
   /**
    * Used for the month labels under the trend plot and for legend percentages; axis amounts use
    * the Swiss locale regardless.
    */
   private final Locale locale;

   PortfolioDashboardChartFactory(Function<String, String> text, Locale locale) {
      this.text = text;
      this.locale = locale;
   }

   /**
    * Returns the history panel, then the portfolio breakdown panel, then the asset breakdown
    * panel; only the history panel is flagged primary.
    */
   Div createVisuals(PortfolioDashboardPresentation presentation, boolean privacyMode) {
      Div visuals = new Div();
      visuals.addClassName("dashboard-portfolio-visuals");
      visuals.add(
            performancePanel(presentation, privacyMode),
            breakdownPanel("dashboard.portfolio.chart.portfolios.title", "dashboard.portfolio.chart.portfolios.aria",
                  "dashboard.portfolio.chart.portfolios.empty", presentation.portfolioBreakdown(),
                  presentation.hasPortfolioBreakdown(), presentation, "dashboard-portfolio-chart-portfolios"),
            breakdownPanel("dashboard.portfolio.chart.assets.title", "dashboard.portfolio.chart.assets.aria",
                  "dashboard.portfolio.chart.assets.empty", presentation.assetBreakdown(),
                  presentation.hasAssetBreakdown(), presentation, "dashboard-portfolio-chart-assets"));
      return visuals;
   }

   /**
    * Package-private so a caller can re-render only the history panel, as the wealth overview does
    * when privacy mode changes; with no history it shows the line-chart empty state.
    */
   Component performancePanel(PortfolioDashboardPresentation presentation, boolean privacyMode) {
      Div content;
      if (presentation.hasPerformanceHistory()) {
         content = new Div(createPerformanceChart(presentation, privacyMode));
         content.addClassName("dashboard-portfolio-chart-content");
      } else {
         content = emptyState(VaadinIcon.LINE_CHART, emptyText(presentation, "dashboard.portfolio.chart.history.empty"));
      }
      return panel("dashboard.portfolio.chart.history.title", content, "dashboard-portfolio-chart-history", true);
   }

   private Component breakdownPanel(String titleKey, String ariaKey, String emptyKey,
                                    List<PortfolioDashboardPresentation.BreakdownSlice> slices, boolean hasData,
                                    PortfolioDashboardPresentation presentation, String className) {
      Div content;
      // hasData alone decides between donut plus legend and the empty state; the slices themselves
      // are not checked for emptiness here.
      if (hasData) {
         content = new Div(createDonutChart(slices, ariaKey),
               createLegend(slices, presentation.currency()));
         content.addClassName("dashboard-portfolio-chart-content");
      } else {
         content = emptyState(VaadinIcon.PIE_CHART, emptyText(presentation, emptyKey));
      }
      return panel(titleKey, content, className, false);
   }

   private Component panel(String titleKey, Component content, String className, boolean primary) {
      H3 title = new H3(text.apply(titleKey));
      title.addClassName("dashboard-portfolio-chart-title");
      Div panel = new Div(title, content);
      panel.addClassNames("dashboard-portfolio-chart-panel", className);
      if (primary) {
         panel.addClassName("dashboard-portfolio-chart-primary");
      }
      return panel;
   }

   private Div createPerformanceChart(PortfolioDashboardPresentation presentation, boolean privacyMode) {
      // Short month plus two-digit year in the factory locale, used only for the first and last
      // dates under the plot.
      DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("MMM yy", locale);
      List<BigDecimal> values = presentation.performanceHistory().stream()
            .map(PortfolioDashboardPresentation.TrendPoint::value)
            .toList();
      // An empty history falls back to zero here, but the getFirst and getLast calls below still
      // need at least one point; performancePanel only calls this method when
      // hasPerformanceHistory() is true.
      BigDecimal minimum = values.stream().min(BigDecimal::compareTo).orElse(BigDecimal.ZERO);
      BigDecimal maximum = values.stream().max(BigDecimal::compareTo).orElse(BigDecimal.ZERO);
      BigDecimal range = maximum.subtract(minimum);

      List<PortfolioDashboardChartPoint> points = new ArrayList<>();
      for (int index = 0; index < values.size(); index++) {
         // Points are spread evenly across the width: five values get x 0, 25, 50, 75 and 100, and
         // a single value is centred at 50.
         double x = values.size() == 1 ? 50.0 : (index * 100.0 / (values.size() - 1));
         // A flat series (zero range) is drawn at mid-height instead of dividing by zero; the
         // scale-8 division avoids the ArithmeticException BigDecimal throws for non-terminating
         // quotients such as one third.
         double normalized = range.signum() == 0
               ? 0.5
               : values.get(index).subtract(minimum).divide(range, 8, RoundingMode.HALF_UP).doubleValue();
         // Maps normalized 0..1 to y 88..12, so the minimum sits near the bottom and the maximum
         // near the top with a 12-unit margin; values 100, 150, 200 give normalized 0, 0.5, 1 and
         // y 88, 50, 12.
         points.add(new PortfolioDashboardChartPoint(x, 88.0 - normalized * 76.0));
      }

      Div plot = new Div();
      plot.addClassName("dashboard-portfolio-trend-plot");
      // Three empty spans whose placement comes only from the numbered CSS classes 1 to 3.
      for (int index = 1; index <= 3; index++) {
         Span gridLine = new Span();
         gridLine.addClassNames("dashboard-portfolio-trend-grid", "dashboard-portfolio-trend-grid-" + index);
         plot.add(gridLine);
      }
      plot.add(createTrendLine(points));

      Div yAxis = createYAxis(minimum, maximum, presentation.currency(), privacyMode);

      Span start = new Span(presentation.performanceHistory().getFirst().date().format(dateFormatter));
      Span end = new Span(presentation.performanceHistory().getLast().date().format(dateFormatter));
      Div dates = new Div(start, end);
      dates.addClassName("dashboard-portfolio-trend-dates");

      Div chart = new Div(yAxis, plot, dates);
      chart.addClassNames("dashboard-portfolio-chart-graphic", "dashboard-portfolio-trend-chart");
      // The wrapper carries the accessible description as a single image, which is why the
      // polyline SVG inside is hidden from assistive technology; privacy mode picks a separate
      // label key.
      chart.getElement().setAttribute("role", "img");
      chart.getElement().setAttribute("aria-label",
            text.apply(privacyMode
            ? "dashboard.portfolio.chart.history.privacy-aria"
            : "dashboard.portfolio.chart.history.aria"));
      return chart;
   }

   private Div createYAxis(BigDecimal minimum, BigDecimal maximum, Currency currency, boolean privacyMode) {
      Div axis = new Div();
      axis.addClassName("dashboard-portfolio-trend-axis");
      // A flat series gets only a middle label, matching the line drawn at half height.
      if (maximum.compareTo(minimum) == 0) {
         axis.add(axisLabel(privacyMode ? "50 %" : formatAxisValue(maximum, currency), "middle", privacyMode));
         return axis;
      }

      // Midpoint kept at scale 8, so 101 and 200 give 150.5 exactly before formatting rounds it.
      BigDecimal middle = minimum.add(maximum)
            .divide(BigDecimal.valueOf(2), 8, RoundingMode.HALF_UP);
      // In privacy mode the labels show positions within the range (100, 50 and 0 percent) instead
      // of amounts.
      axis.add(
            axisLabel(privacyMode ? "100 %" : formatAxisValue(maximum, currency), "maximum", privacyMode),
            axisLabel(privacyMode ? "50 %" : formatAxisValue(middle, currency), "middle", privacyMode),
            axisLabel(privacyMode ? "0 %" : formatAxisValue(minimum, currency), "minimum", privacyMode));
      return axis;
   }

   private Span axisLabel(String value, String position, boolean privacyMode) {
      Span label = new Span(value);
      label.addClassNames("dashboard-portfolio-trend-axis-label",
            "dashboard-portfolio-trend-axis-label-" + position);
      // Only real amounts are tagged sensitive-data; the fixed percentage labels used in privacy
      // mode reveal no value.
      if (!privacyMode) {
         label.addClassName("sensitive-data");
      }
      return label;
   }

   private String formatAxisValue(BigDecimal value, Currency currency) {
      // Grouping always follows the Swiss locale, not the factory locale, and shows no decimals.
      NumberFormat format = NumberFormat.getNumberInstance(FormatUtil.getSwissLocale());
      format.setMinimumFractionDigits(0);
      format.setMaximumFractionDigits(0);
      // Rounds half up before formatting, then replaces any ASCII apostrophe separator with
      // U+2019, so 12345.6 becomes 12’346; the currency's enum name is appended only when a
      // currency is given.
      String formatted = format.format(value.setScale(0, RoundingMode.HALF_UP)).replace('\'', '\u2019');
      return currency == null ? formatted : formatted + " " + currency.name();
   }

   private Div createDonutChart(List<PortfolioDashboardPresentation.BreakdownSlice> slices, String ariaKey) {
      // With a zero total, share() returns 0 for every slice, so each dasharray becomes "0 100"
      // and no segment shows.
      BigDecimal total = slices.stream()
            .map(PortfolioDashboardPresentation.BreakdownSlice::value)
            .reduce(BigDecimal.ZERO, BigDecimal::add);
      // Running sum of the shares already drawn; each segment starts where the previous one ended.
      BigDecimal offset = BigDecimal.ZERO;
      StringBuilder segments = new StringBuilder();
      for (int index = 0; index < slices.size(); index++) {
         PortfolioDashboardPresentation.BreakdownSlice slice = slices.get(index);
         BigDecimal segmentShare = share(slice.value(), total);
         // pathLength="100" lets dash lengths be given in percent of the circumference: a 60 %
         // slice gets dasharray "60 40", and the negative dashoffset moves its start by the shares
         // before it; rotate(-90) puts the start at the top.
         segments.append("""
                              <circle class="dashboard-portfolio-donut-segment dashboard-portfolio-chart-target dashboard-portfolio-chart-target-%d" cx="50" cy="50" r="42" pathLength="100" fill="none" stroke="%s" stroke-width="16" stroke-dasharray="%s %s" stroke-dashoffset="-%s" transform="rotate(-90 50 50)" tabindex="0" focusable="true" role="img" aria-label="%s"></circle>
                              """.formatted(
                  index + 1,
                  CHART_COLORS[FinanceChartPalette.slot(slice.colorKey()) - 1],
                  number(segmentShare.doubleValue()),
                  number(BigDecimal.valueOf(100).subtract(segmentShare).doubleValue()),
                  number(offset.doubleValue()),
                  escapeXmlAttribute(slice.label())));
         // Shares are rounded to one decimal, so all the segments together can come slightly under
         // or over 100.
         offset = offset.add(segmentShare);
      }
      Svg donut = new Svg("""
                          <svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 100 100">
                          %s</svg>
                          """.formatted(segments));
      donut.addClassName("dashboard-portfolio-donut-svg");
      // The centre label is a fixed "100 %", not computed from the shares.
      Div ring = new Div(donut, new Span("100 %"));
      ring.addClassName("dashboard-portfolio-donut-ring");
      Div chart = new Div(ring);
      chart.addClassNames("dashboard-portfolio-chart-graphic", "dashboard-portfolio-donut-chart");
      chart.getElement().setAttribute("role", "group");
      chart.getElement().setAttribute("aria-label", text.apply(ariaKey));
      return chart;
   }

   private Svg createTrendLine(List<PortfolioDashboardChartPoint> points) {
      // Produces space-separated "x,y" pairs as the SVG points attribute expects, e.g. "0,88 50,50
      // 100,12".
      String coordinates = String.join(" ", points.stream()
            .map(point -> number(point.x()) + "," + number(point.y()))
            .toList());
      // preserveAspectRatio="none" stretches the 100 by 100 box to the plot's actual size, so x
      // and y scale independently.
      Svg line = new Svg("""
                         <svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 100 100" preserveAspectRatio="none" aria-hidden="true" focusable="false">
                           <polyline class="dashboard-portfolio-trend-polyline" points="%s"></polyline>
                         </svg>
                         """.formatted(coordinates));
      line.addClassName("dashboard-portfolio-trend-svg");
      line.getElement().setAttribute("aria-hidden", "true");
      return line;
   }

   private String number(double value) {
      // Three decimals, trailing zeros stripped, then toPlainString to avoid exponent form: 50.0
      // gives "50", 100.0 gives "100" rather than "1E+2", 33.33333 gives "33.333".
      return BigDecimal.valueOf(value).setScale(3, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
   }

   private String escapeXmlAttribute(String value) {
      // The ampersand is replaced first so entities from the later replacements are not escaped
      // twice; slice labels go straight into raw SVG markup.
      return value.replace("&", "&amp;")
            .replace("\"", "&quot;")
            .replace("'", "&apos;")
            .replace("<", "&lt;")
            .replace(">", "&gt;");
   }

   private Div createLegend(List<PortfolioDashboardPresentation.BreakdownSlice> slices, Currency currency) {
      // The same total as the donut, computed again so legend shares match the segment lengths.
      BigDecimal total = slices.stream()
            .map(PortfolioDashboardPresentation.BreakdownSlice::value)
            .reduce(BigDecimal.ZERO, BigDecimal::add);
      Div legend = new Div();
      legend.addClassName("dashboard-portfolio-chart-legend");
      legend.getElement().setAttribute("role", "list");
      for (int index = 0; index < slices.size(); index++) {
         PortfolioDashboardPresentation.BreakdownSlice slice = slices.get(index);
         Span swatch = new Span();
         swatch.addClassNames("dashboard-portfolio-chart-legend-swatch",
               "dashboard-portfolio-chart-color-" + FinanceChartPalette.slot(slice.colorKey()));
         Span label = new Span(slice.label());
         label.addClassName("dashboard-portfolio-chart-legend-label");
         Span amount = FormatUtil.createSensitiveAmount(slice.value(), currency);
         amount.addClassName("dashboard-portfolio-chart-legend-amount");
         Span share = new Span(FormatUtil.formatPercentage(share(slice.value(), total), locale));
         share.addClassNames("dashboard-portfolio-chart-legend-share", "sensitive-data");
         Div row = new Div(swatch, label, amount, share);
         row.addClassNames("dashboard-portfolio-chart-legend-item",
               "dashboard-portfolio-chart-target",
               "dashboard-portfolio-chart-target-" + (index + 1));
         row.getElement().setAttribute("role", "listitem");
         // tabindex 0 makes each row reachable by keyboard, like the focusable donut segments.
         row.getElement().setAttribute("tabindex", "0");
         legend.add(row);
      }
      return legend;
   }

   private BigDecimal share(BigDecimal value, BigDecimal total) {
      // A null value or a zero total yields zero instead of failing the division.
      if (value == null || total.signum() == 0) {
         return BigDecimal.ZERO;
      }
      // Percentage with one decimal, rounded half up: 1 of 3 gives 33.3, 2 of 3 gives 66.7.
      return value.multiply(BigDecimal.valueOf(100)).divide(total, 1, RoundingMode.HALF_UP);
   }

   private Div emptyState(VaadinIcon icon, String copyText) {
      Span iconComponent = new Span(icon.create());
      iconComponent.addClassName("dashboard-portfolio-chart-empty-icon");
      Span copy = new Span(copyText);
      copy.addClassName("dashboard-portfolio-chart-empty-copy");
      Div empty = new Div(iconComponent, copy);
      empty.addClassName("dashboard-portfolio-chart-empty");
      return empty;
   }

   private String emptyText(PortfolioDashboardPresentation presentation, String defaultKey) {
      // When amounts can't be added up across currencies, one shared multicurrency message
      // replaces the chart-specific empty text.
      return text.apply(presentation.monetaryAggregationAvailable()
            ? defaultKey
            : "dashboard.portfolio.chart.multicurrency");
   }
}
