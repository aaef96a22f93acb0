// Stand-in for the Vaadin add-on com.github.appreciated:apexcharts, which no registry here serves.
package com.github.appreciated.apexcharts.config.xaxis;

import com.github.appreciated.apexcharts.config.xaxis.labels.Style;

import lombok.Setter;

@Setter
public class Labels {
    private Double rotate;
    private String format;
    private Boolean hideOverlappingLabels;
    private Boolean showDuplicates;
    private Boolean rotateAlways;
    private Boolean trim;
    private Style style;
}
