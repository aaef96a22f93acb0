// Stand-in for the Vaadin add-on com.github.appreciated:apexcharts, which no registry here serves.
package com.github.appreciated.apexcharts;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.github.appreciated.apexcharts.config.Annotations;
import com.github.appreciated.apexcharts.config.XAxis;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasSize;
import com.vaadin.flow.component.HasStyle;
import com.vaadin.flow.component.Tag;
import com.vaadin.flow.component.dependency.JsModule;
import com.vaadin.flow.component.dependency.NpmPackage;

import java.util.LinkedHashMap;
import java.util.Map;

import tools.jackson.databind.json.JsonMapper;

/**
 * A chart drawn in the browser by the npm package apexcharts. The options travel as a JSON string
 * in the element property "config"; apexcharts-wrapper.js draws them when the element is attached
 * and applies them again on updateConfigAndApply().
 */
@Tag("apex-charts-wrapper")
@NpmPackage(value = "apexcharts", version = "4.7.0")
@JsModule("./apexcharts-wrapper.js")
public class ApexCharts extends Component implements HasSize, HasStyle {

    // Fields, not getters, hold the options; unset (null) options are left out.
    private static final JsonMapper MAPPER = JsonMapper.builder()
            .changeDefaultVisibility(visibility -> visibility.withFieldVisibility(Visibility.ANY)
                    .withGetterVisibility(Visibility.NONE)
                    .withIsGetterVisibility(Visibility.NONE))
            .changeDefaultPropertyInclusion(inclusion -> inclusion.withValueInclusion(JsonInclude.Include.NON_NULL))
            .build();

    private final Map<String, Object> options;

    ApexCharts(Map<String, Object> options) {
        this.options = new LinkedHashMap<>(options);
        writeConfig();
    }

    /** Takes effect in the browser on the next updateConfigAndApply() or attach. */
    public void setXaxis(XAxis xaxis) {
        options.put("xaxis", xaxis);
        writeConfig();
    }

    /** Takes effect in the browser on the next updateConfigAndApply() or attach. */
    public void setAnnotations(Annotations annotations) {
        options.put("annotations", annotations);
        writeConfig();
    }

    /** Restores the series hidden through the legend and, when asked, the full zoom range. */
    public void resetSeries(Boolean shouldUpdateChart, Boolean shouldResetZoom) {
        getElement().callJsFunction("resetSeries", shouldUpdateChart, shouldResetZoom);
    }

    private void writeConfig() {
        getElement().setProperty("config", MAPPER.writeValueAsString(options));
    }
}
