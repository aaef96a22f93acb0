// Stand-in for the Vaadin add-on com.github.appreciated:apexcharts, which no registry here serves.
package com.github.appreciated.apexcharts.config;

import com.github.appreciated.apexcharts.config.xaxis.Labels;
import com.github.appreciated.apexcharts.config.xaxis.XAxisType;

import java.math.BigDecimal;
import java.util.List;

import lombok.Setter;

@Setter
public class XAxis {
    private XAxisType type;
    private List<String> categories;
    private Labels labels;
    private Double min;
    private Double max;
    private BigDecimal tickAmount;
}
