// Stand-in for the Vaadin add-on com.github.appreciated:apexcharts, which no registry here serves.
package com.github.appreciated.apexcharts.config.plotoptions.radialbar;

import lombok.Setter;

@Setter
public class Hollow {
    private String size;
}
