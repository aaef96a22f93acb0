// Stand-in for the Vaadin add-on com.github.appreciated:apexcharts, which no registry here serves.
package com.github.appreciated.apexcharts.config.annotations.builder;

import com.github.appreciated.apexcharts.config.annotations.AnnotationStyle;

public class AnnotationStyleBuilder {

    private final AnnotationStyle annotationStyle = new AnnotationStyle();

    public static AnnotationStyleBuilder get() {
        return new AnnotationStyleBuilder();
    }

    public AnnotationStyleBuilder withBackground(String background) {
        annotationStyle.setBackground(background);
        return this;
    }

    public AnnotationStyleBuilder withColor(String color) {
        annotationStyle.setColor(color);
        return this;
    }

    public AnnotationStyleBuilder withCssClass(String cssClass) {
        annotationStyle.setCssClass(cssClass);
        return this;
    }

    public AnnotationStyle build() {
        return annotationStyle;
    }
}
