// Stand-in for the Vaadin add-on com.github.appreciated:apexcharts, which no registry here serves.
package com.github.appreciated.apexcharts.config.responsive;

import com.github.appreciated.apexcharts.config.XAxis;

import lombok.Setter;

@Setter
public class Options {
    private XAxis xaxis;
}
