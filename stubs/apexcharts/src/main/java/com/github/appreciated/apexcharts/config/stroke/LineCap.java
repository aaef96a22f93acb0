// Stand-in for the Vaadin add-on com.github.appreciated:apexcharts, which no registry here serves.
package com.github.appreciated.apexcharts.config.stroke;

import com.fasterxml.jackson.annotation.JsonValue;

import lombok.RequiredArgsConstructor;

/** The JSON value is the one ApexCharts expects. */
@RequiredArgsConstructor
public enum LineCap {
    ROUND("round");

    @JsonValue
    private final String value;
}
