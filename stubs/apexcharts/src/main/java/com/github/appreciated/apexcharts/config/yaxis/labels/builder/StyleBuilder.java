// Stand-in for the Vaadin add-on com.github.appreciated:apexcharts, which no registry here serves.
package com.github.appreciated.apexcharts.config.yaxis.labels.builder;

import com.github.appreciated.apexcharts.config.yaxis.labels.Style;

public class StyleBuilder {

    private final Style style = new Style();

    public static StyleBuilder get() {
        return new StyleBuilder();
    }

    public StyleBuilder withFontSize(String fontSize) {
        style.setFontSize(fontSize);
        return this;
    }

    /**
     * Returns the shared instance; the add-on creates a new one.
     */
    public Style build() {
        return style;
    }
}
