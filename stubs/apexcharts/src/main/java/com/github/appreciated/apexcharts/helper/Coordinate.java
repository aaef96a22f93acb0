// Stand-in for the Vaadin add-on com.github.appreciated:apexcharts, which no registry here serves.
package com.github.appreciated.apexcharts.helper;

/** A data point written as {"x": x, "y": [y...]}, e.g. the start and end of a range bar. */
public class Coordinate<X, Y> {
    private final X x;
    private final Y[] y;

    @SafeVarargs
    public Coordinate(X x, Y... y) {
        this.x = x;
        this.y = y;
    }
}
