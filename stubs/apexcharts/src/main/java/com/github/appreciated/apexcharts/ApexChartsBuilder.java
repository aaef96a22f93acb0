// Stand-in for the Vaadin add-on com.github.appreciated:apexcharts, which no registry here serves.
package com.github.appreciated.apexcharts;

import com.github.appreciated.apexcharts.config.Annotations;
import com.github.appreciated.apexcharts.config.Chart;
import com.github.appreciated.apexcharts.config.DataLabels;
import com.github.appreciated.apexcharts.config.Fill;
import com.github.appreciated.apexcharts.config.Grid;
import com.github.appreciated.apexcharts.config.Legend;
import com.github.appreciated.apexcharts.config.PlotOptions;
import com.github.appreciated.apexcharts.config.Responsive;
import com.github.appreciated.apexcharts.config.Stroke;
import com.github.appreciated.apexcharts.config.Tooltip;
import com.github.appreciated.apexcharts.config.XAxis;
import com.github.appreciated.apexcharts.config.YAxis;
import com.github.appreciated.apexcharts.helper.Series;

import java.util.LinkedHashMap;
import java.util.Map;

/** Collects the ApexCharts options under their JSON keys. */
public class ApexChartsBuilder {

    private final Map<String, Object> options = new LinkedHashMap<>();

    public static ApexChartsBuilder get() {
        return new ApexChartsBuilder();
    }

    private ApexChartsBuilder with(String key, Object value) {
        options.put(key, value);
        return this;
    }

    public ApexChartsBuilder withChart(Chart chart) {
        return with("chart", chart);
    }

    public ApexChartsBuilder withSeries(Series<?>... series) {
        return with("series", series);
    }

    /** Plain values, as radial bars and pies take them. */
    public ApexChartsBuilder withSeries(Double... series) {
        return with("series", series);
    }

    public ApexChartsBuilder withXaxis(XAxis xaxis) {
        return with("xaxis", xaxis);
    }

    public ApexChartsBuilder withYaxis(YAxis yaxis) {
        return with("yaxis", yaxis);
    }

    public ApexChartsBuilder withColors(String... colors) {
        return with("colors", colors);
    }

    public ApexChartsBuilder withLabels(String... labels) {
        return with("labels", labels);
    }

    public ApexChartsBuilder withStroke(Stroke stroke) {
        return with("stroke", stroke);
    }

    public ApexChartsBuilder withTooltip(Tooltip tooltip) {
        return with("tooltip", tooltip);
    }

    public ApexChartsBuilder withAnnotations(Annotations annotations) {
        return with("annotations", annotations);
    }

    public ApexChartsBuilder withPlotOptions(PlotOptions plotOptions) {
        return with("plotOptions", plotOptions);
    }

    public ApexChartsBuilder withLegend(Legend legend) {
        return with("legend", legend);
    }

    public ApexChartsBuilder withGrid(Grid grid) {
        return with("grid", grid);
    }

    public ApexChartsBuilder withFill(Fill fill) {
        return with("fill", fill);
    }

    public ApexChartsBuilder withDataLabels(DataLabels dataLabels) {
        return with("dataLabels", dataLabels);
    }

    public ApexChartsBuilder withResponsive(Responsive... responsive) {
        return with("responsive", responsive);
    }

    public ApexCharts build() {
        return new ApexCharts(options);
    }
}
