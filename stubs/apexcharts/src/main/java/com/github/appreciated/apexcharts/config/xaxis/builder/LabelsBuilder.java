// Stand-in for the Vaadin add-on com.github.appreciated:apexcharts, which no registry here serves.
package com.github.appreciated.apexcharts.config.xaxis.builder;

import com.github.appreciated.apexcharts.config.xaxis.Labels;

public class LabelsBuilder {

    private final Labels labels = new Labels();

    public static LabelsBuilder get() {
        return new LabelsBuilder();
    }

    public LabelsBuilder withRotate(Double rotate) {
        labels.setRotate(rotate);
        return this;
    }

    /**
     * Returns the shared instance; the add-on creates a new one.
     */
    public Labels build() {
        return labels;
    }
}
