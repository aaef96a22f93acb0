// Stand-in for the Vaadin add-on com.github.appreciated:apexcharts, which no registry here serves.
package com.github.appreciated.apexcharts.config.builder;

import com.github.appreciated.apexcharts.config.XAxis;
import com.github.appreciated.apexcharts.config.xaxis.Labels;
import com.github.appreciated.apexcharts.config.xaxis.XAxisType;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

public class XAxisBuilder {

    private final XAxis xAxis = new XAxis();

    public static XAxisBuilder get() {
        return new XAxisBuilder();
    }

    public XAxisBuilder withType(XAxisType type) {
        xAxis.setType(type);
        return this;
    }

    public XAxisBuilder withCategories(List<String> categories) {
        xAxis.setCategories(categories);
        return this;
    }

    public XAxisBuilder withCategories(String... categories) {
        return withCategories(Arrays.asList(categories));
    }

    public XAxisBuilder withLabels(Labels labels) {
        xAxis.setLabels(labels);
        return this;
    }

    public XAxisBuilder withMin(Double min) {
        xAxis.setMin(min);
        return this;
    }

    public XAxisBuilder withMax(Double max) {
        xAxis.setMax(max);
        return this;
    }

    public XAxisBuilder withTickAmount(BigDecimal tickAmount) {
        xAxis.setTickAmount(tickAmount);
        return this;
    }

    public XAxis build() {
        return xAxis;
    }
}
