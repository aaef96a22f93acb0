// Stand-in for the Vaadin add-on com.github.appreciated:apexcharts, which no registry here serves.
package com.github.appreciated.apexcharts.config.builder;

import com.github.appreciated.apexcharts.config.Chart;
import com.github.appreciated.apexcharts.config.chart.Toolbar;
import com.github.appreciated.apexcharts.config.chart.Type;
import com.github.appreciated.apexcharts.config.chart.Zoom;

public class ChartBuilder {

    private final Chart chart = new Chart();

    public static ChartBuilder get() {
        return new ChartBuilder();
    }

    public ChartBuilder withType(Type type) {
        chart.setType(type);
        return this;
    }

    public ChartBuilder withHeight(String height) {
        chart.setHeight(height);
        return this;
    }

    public ChartBuilder withWidth(String width) {
        chart.setWidth(width);
        return this;
    }

    public ChartBuilder withForeColor(String foreColor) {
        chart.setForeColor(foreColor);
        return this;
    }

    public ChartBuilder withFontFamily(String fontFamily) {
        chart.setFontFamily(fontFamily);
        return this;
    }

    public ChartBuilder withZoom(Zoom zoom) {
        chart.setZoom(zoom);
        return this;
    }

    public ChartBuilder withToolbar(Toolbar toolbar) {
        chart.setToolbar(toolbar);
        return this;
    }

    public Chart build() {
        return chart;
    }
}
