// Stand-in for the Vaadin add-on com.github.appreciated:apexcharts, which no registry here serves.
package com.github.appreciated.apexcharts.config.plotoptions;

import com.github.appreciated.apexcharts.config.plotoptions.radialbar.Hollow;

import lombok.Setter;

@Setter
public class RadialBar {
    private Double startAngle;
    private Double endAngle;
    private Hollow hollow;
}
