// Stand-in for the Vaadin add-on com.github.appreciated:apexcharts, which no registry here serves.
package com.github.appreciated.apexcharts.config;

import com.github.appreciated.apexcharts.config.tooltip.Y;

import lombok.Setter;

@Setter
public class Tooltip {
    private Boolean enabled;
    private Boolean shared;
    private Y y;
}
