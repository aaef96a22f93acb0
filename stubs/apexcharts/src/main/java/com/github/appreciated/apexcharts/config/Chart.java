// Stand-in for the Vaadin add-on com.github.appreciated:apexcharts, which no registry here serves.
package com.github.appreciated.apexcharts.config;

import com.github.appreciated.apexcharts.config.chart.Toolbar;
import com.github.appreciated.apexcharts.config.chart.Type;
import com.github.appreciated.apexcharts.config.chart.Zoom;

import lombok.Setter;

@Setter
public class Chart {
    private Type type;
    private String height;
    private String width;
    private String foreColor;
    private String fontFamily;
    private Zoom zoom;
    private Toolbar toolbar;
}
