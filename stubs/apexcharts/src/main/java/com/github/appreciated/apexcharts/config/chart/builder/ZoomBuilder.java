// Stand-in for the Vaadin add-on com.github.appreciated:apexcharts, which no registry here serves.
package com.github.appreciated.apexcharts.config.chart.builder;

import com.github.appreciated.apexcharts.config.chart.Zoom;
import com.github.appreciated.apexcharts.config.chart.zoom.ZoomType;

public class ZoomBuilder {

    private final Zoom zoom = new Zoom();

    public static ZoomBuilder get() {
        return new ZoomBuilder();
    }

    public ZoomBuilder withEnabled(Boolean enabled) {
        zoom.setEnabled(enabled);
        return this;
    }

    public ZoomBuilder withType(ZoomType type) {
        zoom.setType(type);
        return this;
    }

    public Zoom build() {
        return zoom;
    }
}
