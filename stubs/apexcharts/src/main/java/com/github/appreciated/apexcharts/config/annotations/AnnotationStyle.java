// Stand-in for the Vaadin add-on com.github.appreciated:apexcharts, which no registry here serves.
package com.github.appreciated.apexcharts.config.annotations;

import lombok.Setter;

@Setter
public class AnnotationStyle {
    private String background;
    private String color;
    private String cssClass;
}
