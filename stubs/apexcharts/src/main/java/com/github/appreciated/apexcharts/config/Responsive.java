// Stand-in for the Vaadin add-on com.github.appreciated:apexcharts, which no registry here serves.
package com.github.appreciated.apexcharts.config;

import com.github.appreciated.apexcharts.config.responsive.Options;

import lombok.Setter;

@Setter
public class Responsive {
    private Double breakpoint;
    private Options options;
}
