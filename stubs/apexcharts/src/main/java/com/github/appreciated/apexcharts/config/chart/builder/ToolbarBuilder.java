// Stand-in for the Vaadin add-on com.github.appreciated:apexcharts, which no registry here serves.
package com.github.appreciated.apexcharts.config.chart.builder;

import com.github.appreciated.apexcharts.config.chart.Toolbar;

public class ToolbarBuilder {

    private final Toolbar toolbar = new Toolbar();

    public static ToolbarBuilder get() {
        return new ToolbarBuilder();
    }

    public ToolbarBuilder withShow(Boolean show) {
        toolbar.setShow(show);
        return this;
    }

    public Toolbar build() {
        return toolbar;
    }
}
