// Stand-in for the Vaadin add-on com.github.appreciated:apexcharts, which no registry here serves.
package com.github.appreciated.apexcharts.config.yaxis;

import com.github.appreciated.apexcharts.config.yaxis.labels.Style;

import lombok.Setter;

@Setter
public class Labels {
    private String formatter;
    private Double maxWidth;
    private Style style;
}
