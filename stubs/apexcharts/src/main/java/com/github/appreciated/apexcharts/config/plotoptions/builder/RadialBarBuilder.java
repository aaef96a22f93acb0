// Stand-in for the Vaadin add-on com.github.appreciated:apexcharts, which no registry here serves.
package com.github.appreciated.apexcharts.config.plotoptions.builder;

import com.github.appreciated.apexcharts.config.plotoptions.RadialBar;
import com.github.appreciated.apexcharts.config.plotoptions.radialbar.Hollow;

public class RadialBarBuilder {

    private final RadialBar radialBar = new RadialBar();

    public static RadialBarBuilder get() {
        return new RadialBarBuilder();
    }

    public RadialBarBuilder withStartAngle(Double startAngle) {
        radialBar.setStartAngle(startAngle);
        return this;
    }

    public RadialBarBuilder withEndAngle(Double endAngle) {
        radialBar.setEndAngle(endAngle);
        return this;
    }

    public RadialBarBuilder withHollow(Hollow hollow) {
        radialBar.setHollow(hollow);
        return this;
    }

    public RadialBar build() {
        // Returns the same RadialBar this builder fills, so later with-calls still change it; the
        // add-on's build creates a new one.
        return radialBar;
    }
}
