// Stand-in for the Vaadin add-on com.github.appreciated:apexcharts, which no registry here serves.
package com.github.appreciated.apexcharts.config.plotoptions.builder;

import com.github.appreciated.apexcharts.config.plotoptions.Bar;

public class BarBuilder {

    private final Bar bar = new Bar();

    public static BarBuilder get() {
        return new BarBuilder();
    }

    public BarBuilder withHorizontal(Boolean horizontal) {
        bar.setHorizontal(horizontal);
        return this;
    }

    public BarBuilder withDistributed(Boolean distributed) {
        bar.setDistributed(distributed);
        return this;
    }

    public BarBuilder withBarHeight(String barHeight) {
        bar.setBarHeight(barHeight);
        return this;
    }

    public BarBuilder withRangeBarGroupRows(Boolean rangeBarGroupRows) {
        bar.setRangeBarGroupRows(rangeBarGroupRows);
        return this;
    }

    public Bar build() {
        return bar;
    }
}
