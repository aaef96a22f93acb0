// Stand-in for the Vaadin add-on com.github.appreciated:apexcharts, which no registry here serves.
package com.github.appreciated.apexcharts.helper;

/** One named data series; null entries stay null in the JSON and leave gaps in the chart. */
public class Series<T> {
    private final String name;
    private final T[] data;

    @SafeVarargs
    public Series(String name, T... data) {
        this.name = name;
        this.data = data;
    }
}
