// Stand-in for the Vaadin add-on com.github.appreciated:apexcharts, which no registry here serves.
package com.github.appreciated.apexcharts.config.annotations.builder;

import com.github.appreciated.apexcharts.config.annotations.AnnotationStyle;
import com.github.appreciated.apexcharts.config.annotations.Label;

public class LabelBuilder {

    private final Label label = new Label();

    public static LabelBuilder get() {
        return new LabelBuilder();
    }

    public LabelBuilder withText(String text) {
        label.setText(text);
        return this;
    }

    public LabelBuilder withStyle(AnnotationStyle style) {
        label.setStyle(style);
        return this;
    }

    public LabelBuilder withBorderColor(String borderColor) {
        label.setBorderColor(borderColor);
        return this;
    }

    public LabelBuilder withOrientation(String orientation) {
        label.setOrientation(orientation);
        return this;
    }

    public LabelBuilder withPosition(String position) {
        label.setPosition(position);
        return this;
    }

    public LabelBuilder withOffsetY(Double offsetY) {
        label.setOffsetY(offsetY);
        return this;
    }

    public Label build() {
        return label;
    }
}
