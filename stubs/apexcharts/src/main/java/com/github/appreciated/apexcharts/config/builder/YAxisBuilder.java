// Stand-in for the Vaadin add-on com.github.appreciated:apexcharts, which no registry here serves.
package com.github.appreciated.apexcharts.config.builder;

import com.github.appreciated.apexcharts.config.YAxis;
import com.github.appreciated.apexcharts.config.yaxis.Labels;

public class YAxisBuilder {

    private final YAxis yAxis = new YAxis();

    public static YAxisBuilder get() {
        return new YAxisBuilder();
    }

    public YAxisBuilder withShow(Boolean show) {
        yAxis.setShow(show);
        return this;
    }

    public YAxisBuilder withTickAmount(Double tickAmount) {
        yAxis.setTickAmount(tickAmount);
        return this;
    }

    public YAxisBuilder withLabels(Labels labels) {
        yAxis.setLabels(labels);
        return this;
    }

    public YAxis build() {
        return yAxis;
    }
}
