// Stand-in for the Vaadin add-on com.github.appreciated:apexcharts, which no registry here serves.
package com.github.appreciated.apexcharts.config.builder;

import com.github.appreciated.apexcharts.config.Fill;

public class FillBuilder {

    private final Fill fill = new Fill();

    public static FillBuilder get() {
        return new FillBuilder();
    }

    public FillBuilder withOpacity(Double... opacity) {
        fill.setOpacity(opacity);
        return this;
    }

    public Fill build() {
        return fill;
    }
}
