// Stand-in for the Vaadin add-on com.github.appreciated:apexcharts, which no registry here serves.
package com.github.appreciated.apexcharts.config.annotations;

import lombok.Setter;

@Setter
public class Label {
    private String text;
    private AnnotationStyle style;
    private String borderColor;
    private String orientation;
    private String position;
    private Double offsetY;
}
