// Stand-in for the Vaadin add-on com.github.appreciated:apexcharts, which no registry here serves.
package com.github.appreciated.apexcharts.config.builder;

import com.github.appreciated.apexcharts.config.PlotOptions;
import com.github.appreciated.apexcharts.config.plotoptions.Bar;
import com.github.appreciated.apexcharts.config.plotoptions.RadialBar;

public class PlotOptionsBuilder {

    private final PlotOptions plotOptions = new PlotOptions();

    public static PlotOptionsBuilder get() {
        return new PlotOptionsBuilder();
    }

    public PlotOptionsBuilder withBar(Bar bar) {
        plotOptions.setBar(bar);
        return this;
    }

    public PlotOptionsBuilder withRadialBar(RadialBar radialBar) {
        plotOptions.setRadialBar(radialBar);
        return this;
    }

    public PlotOptions build() {
        return plotOptions;
    }
}
