// Stand-in for the Vaadin add-on com.github.appreciated:apexcharts, which no registry here serves.
package com.github.appreciated.apexcharts.config.annotations.builder;

import com.github.appreciated.apexcharts.config.annotations.Label;
import com.github.appreciated.apexcharts.config.annotations.XAxisAnnotations;

public class XAxisAnnotationsBuilder {

    private final XAxisAnnotations xAxisAnnotations = new XAxisAnnotations();

    public static XAxisAnnotationsBuilder get() {
        return new XAxisAnnotationsBuilder();
    }

    public XAxisAnnotationsBuilder withX(Object x) {
        xAxisAnnotations.setX(x);
        return this;
    }

    public XAxisAnnotationsBuilder withBorderColor(String borderColor) {
        xAxisAnnotations.setBorderColor(borderColor);
        return this;
    }

    public XAxisAnnotationsBuilder withStrokeDashArray(Double strokeDashArray) {
        xAxisAnnotations.setStrokeDashArray(strokeDashArray);
        return this;
    }

    public XAxisAnnotationsBuilder withLabel(Label label) {
        xAxisAnnotations.setLabel(label);
        return this;
    }

    public XAxisAnnotations build() {
        return xAxisAnnotations;
    }
}
