// Stand-in for the Vaadin add-on com.github.appreciated:apexcharts, which no registry here serves.
package com.github.appreciated.apexcharts.config.plotoptions.radialbar.builder;

import com.github.appreciated.apexcharts.config.plotoptions.radialbar.Hollow;

public class HollowBuilder {

    private final Hollow hollow = new Hollow();

    public static HollowBuilder get() {
        return new HollowBuilder();
    }

    public HollowBuilder withSize(String size) {
        hollow.setSize(size);
        return this;
    }

    public Hollow build() {
        return hollow;
    }
}
