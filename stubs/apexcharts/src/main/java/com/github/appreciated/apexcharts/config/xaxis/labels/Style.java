// Stand-in for the Vaadin add-on com.github.appreciated:apexcharts, which no registry here serves.
package com.github.appreciated.apexcharts.config.xaxis.labels;

import lombok.Setter;

@Setter
public class Style {
    private String fontSize;
}
