// Stand-in for the Vaadin add-on com.github.appreciated:apexcharts, which no registry here serves.
package com.github.appreciated.apexcharts.config.builder;

import com.github.appreciated.apexcharts.config.Responsive;
import com.github.appreciated.apexcharts.config.responsive.Options;

public class ResponsiveBuilder {

    private final Responsive responsive = new Responsive();

    public static ResponsiveBuilder get() {
        return new ResponsiveBuilder();
    }

    public ResponsiveBuilder withBreakpoint(Double breakpoint) {
        responsive.setBreakpoint(breakpoint);
        return this;
    }

    public ResponsiveBuilder withOptions(Options options) {
        responsive.setOptions(options);
        return this;
    }

    public Responsive build() {
        return responsive;
    }
}
