// Stand-in for the Vaadin add-on com.github.appreciated:apexcharts, which no registry here serves.
package com.github.appreciated.apexcharts.config.builder;

import com.github.appreciated.apexcharts.config.Stroke;
import com.github.appreciated.apexcharts.config.stroke.Curve;
import com.github.appreciated.apexcharts.config.stroke.LineCap;

import java.util.List;

public class StrokeBuilder {

    private final Stroke stroke = new Stroke();

    public static StrokeBuilder get() {
        return new StrokeBuilder();
    }

    public StrokeBuilder withCurve(Curve curve) {
        stroke.setCurve(curve);
        return this;
    }

    public StrokeBuilder withWidth(Double width) {
        stroke.setWidth(width);
        return this;
    }

    public StrokeBuilder withDashArray(List<Double> dashArray) {
        stroke.setDashArray(dashArray);
        return this;
    }

    public StrokeBuilder withLineCap(LineCap lineCap) {
        stroke.setLineCap(lineCap);
        return this;
    }

    public Stroke build() {
        return stroke;
    }
}
