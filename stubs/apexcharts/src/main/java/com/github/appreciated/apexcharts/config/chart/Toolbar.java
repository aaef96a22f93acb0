// Stand-in for the Vaadin add-on com.github.appreciated:apexcharts, which no registry here serves.
package com.github.appreciated.apexcharts.config.chart;

import lombok.Setter;

@Setter
public class Toolbar {
    private Boolean show;
}
