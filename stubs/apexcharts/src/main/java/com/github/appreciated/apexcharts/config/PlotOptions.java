// Stand-in for the Vaadin add-on com.github.appreciated:apexcharts, which no registry here serves.
package com.github.appreciated.apexcharts.config;

import com.github.appreciated.apexcharts.config.plotoptions.Bar;
import com.github.appreciated.apexcharts.config.plotoptions.RadialBar;

import lombok.Setter;

@Setter
public class PlotOptions {
    private Bar bar;
    private RadialBar radialBar;
}
