// Stand-in for the Vaadin add-on com.github.appreciated:apexcharts, which no registry here serves.
package com.github.appreciated.apexcharts.config.tooltip.builder;

import com.github.appreciated.apexcharts.config.tooltip.Y;

public class YBuilder {

    private final Y y = new Y();

    public static YBuilder get() {
        return new YBuilder();
    }

    public YBuilder withFormatter(String formatter) {
        y.setFormatter(formatter);
        return this;
    }

    /**
     * Returns the shared instance; the add-on creates a new one.
     */
    public Y build() {
        return y;
    }
}
