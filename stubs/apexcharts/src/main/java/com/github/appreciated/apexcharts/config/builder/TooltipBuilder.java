// Stand-in for the Vaadin add-on com.github.appreciated:apexcharts, which no registry here serves.
package com.github.appreciated.apexcharts.config.builder;

import com.github.appreciated.apexcharts.config.Tooltip;
import com.github.appreciated.apexcharts.config.tooltip.Y;

public class TooltipBuilder {

    private final Tooltip tooltip = new Tooltip();

    public static TooltipBuilder get() {
        return new TooltipBuilder();
    }

    public TooltipBuilder withEnabled(Boolean enabled) {
        tooltip.setEnabled(enabled);
        return this;
    }

    public TooltipBuilder withShared(Boolean shared) {
        tooltip.setShared(shared);
        return this;
    }

    public TooltipBuilder withY(Y y) {
        tooltip.setY(y);
        return this;
    }

    public Tooltip build() {
        return tooltip;
    }
}
