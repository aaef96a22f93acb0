// Stand-in for the Vaadin add-on com.github.appreciated:apexcharts, which no registry here serves.
package com.github.appreciated.apexcharts.config;

import com.github.appreciated.apexcharts.config.yaxis.Labels;

import lombok.Setter;

@Setter
public class YAxis {
    private Boolean show;
    private Double tickAmount;
    private Labels labels;
}
