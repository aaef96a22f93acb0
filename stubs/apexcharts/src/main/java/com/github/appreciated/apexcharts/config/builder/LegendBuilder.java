// Stand-in for the Vaadin add-on com.github.appreciated:apexcharts, which no registry here serves.
package com.github.appreciated.apexcharts.config.builder;

import com.github.appreciated.apexcharts.config.Legend;

public class LegendBuilder {

    private final Legend legend = new Legend();

    public static LegendBuilder get() {
        return new LegendBuilder();
    }

    public LegendBuilder withShow(Boolean show) {
        legend.setShow(show);
        return this;
    }

    public Legend build() {
        return legend;
    }
}
