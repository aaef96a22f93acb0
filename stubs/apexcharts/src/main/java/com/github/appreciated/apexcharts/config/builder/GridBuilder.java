// Stand-in for the Vaadin add-on com.github.appreciated:apexcharts, which no registry here serves.
package com.github.appreciated.apexcharts.config.builder;

import com.github.appreciated.apexcharts.config.Grid;

public class GridBuilder {

    private final Grid grid = new Grid();

    public static GridBuilder get() {
        return new GridBuilder();
    }

    public GridBuilder withBorderColor(String borderColor) {
        grid.setBorderColor(borderColor);
        return this;
    }

    public Grid build() {
        return grid;
    }
}
