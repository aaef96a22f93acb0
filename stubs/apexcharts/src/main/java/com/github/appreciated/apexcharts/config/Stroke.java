// Stand-in for the Vaadin add-on com.github.appreciated:apexcharts, which no registry here serves.
package com.github.appreciated.apexcharts.config;

import com.github.appreciated.apexcharts.config.stroke.Curve;
import com.github.appreciated.apexcharts.config.stroke.LineCap;

import java.util.List;

import lombok.Setter;

@Setter
public class Stroke {
    private Curve curve;
    private Double width;
    private List<Double> dashArray;
    private LineCap lineCap;
}
