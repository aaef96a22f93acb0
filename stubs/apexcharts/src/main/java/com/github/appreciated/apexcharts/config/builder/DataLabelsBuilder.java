// Stand-in for the Vaadin add-on com.github.appreciated:apexcharts, which no registry here serves.
package com.github.appreciated.apexcharts.config.builder;

import com.github.appreciated.apexcharts.config.DataLabels;

public class DataLabelsBuilder {

    private final DataLabels dataLabels = new DataLabels();

    public static DataLabelsBuilder get() {
        return new DataLabelsBuilder();
    }

    public DataLabelsBuilder withEnabled(Boolean enabled) {
        dataLabels.setEnabled(enabled);
        return this;
    }

    public DataLabels build() {
        return dataLabels;
    }
}
