// Stand-in for the Vaadin add-on com.github.appreciated:apexcharts, which no registry here serves.
package com.github.appreciated.apexcharts.config.yaxis.builder;

import com.github.appreciated.apexcharts.config.yaxis.Labels;
import com.github.appreciated.apexcharts.config.yaxis.labels.Style;

public class LabelsBuilder {

    private final Labels labels = new Labels();

    public static LabelsBuilder get() {
        return new LabelsBuilder();
    }

    public LabelsBuilder withFormatter(String formatter) {
        labels.setFormatter(formatter);
        return this;
    }

    public LabelsBuilder withMaxWidth(Double maxWidth) {
        labels.setMaxWidth(maxWidth);
        return this;
    }

    public LabelsBuilder withStyle(Style style) {
        labels.setStyle(style);
        return this;
    }

    /**
     * Returns the shared instance, so later with calls change it, unlike the add-on.
     */
    public Labels build() {
        return labels;
    }
}
