// Stand-in for the Vaadin add-on com.github.appreciated:apexcharts, which no registry here serves.
package com.github.appreciated.apexcharts.config.annotations;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class XAxisAnnotations {
    private Object x;
    private String borderColor;
    private Double strokeDashArray;
    private Label label;
}
