// Stand-in for the Vaadin add-on com.github.appreciated:apexcharts, which no registry here serves.
package com.github.appreciated.apexcharts.config.chart;

import com.github.appreciated.apexcharts.config.chart.zoom.ZoomType;

import lombok.Setter;

@Setter
public class Zoom {
    private Boolean enabled;
    private ZoomType type;
}
