// Stand-in for the Vaadin add-on com.github.appreciated:apexcharts, which no registry here serves.
package com.github.appreciated.apexcharts.config.plotoptions;

import lombok.Setter;

@Setter
public class Bar {
    private Boolean horizontal;
    private Boolean distributed;
    private String barHeight;
    private Boolean rangeBarGroupRows;
}
