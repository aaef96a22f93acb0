// Stand-in for the Vaadin add-on com.github.appreciated:apexcharts, which no registry here serves.
package com.github.appreciated.apexcharts.config.chart.zoom;

import com.fasterxml.jackson.annotation.JsonValue;

import lombok.RequiredArgsConstructor;

/** The JSON value is the one ApexCharts expects. */
@RequiredArgsConstructor
public enum ZoomType {
    /**
     * The add-on's enum also has Y and XY.
     */
    X("x");

    @JsonValue
    private final String value;
}
