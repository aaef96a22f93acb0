// Stand-in for the Vaadin add-on com.github.appreciated:apexcharts, which no registry here serves.
package com.github.appreciated.apexcharts.config;

import com.github.appreciated.apexcharts.config.annotations.XAxisAnnotations;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Annotations {
    private List<XAxisAnnotations> xaxis;
}
