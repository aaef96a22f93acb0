// Stand-in for the Vaadin add-on com.github.appreciated:apexcharts, which no registry here serves.
package com.github.appreciated.apexcharts.config.responsive.builder;

import com.github.appreciated.apexcharts.config.XAxis;
import com.github.appreciated.apexcharts.config.responsive.Options;

public class OptionsBuilder {

    private final Options options = new Options();

    public static OptionsBuilder get() {
        return new OptionsBuilder();
    }

    public OptionsBuilder withXAxis(XAxis xaxis) {
        options.setXaxis(xaxis);
        return this;
    }

    /**
     * Returns the shared instance; the add-on creates a new one.
     */
    public Options build() {
        return options;
    }
}
