/*
 * Collects choice filters in a full-width Div, wrapping each in a group Div with a caption span
 * before it.
 */
package ch.horizon.ui.base.workbench;

import ch.horizon.ui.util.I18nBuilder;

import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;

/** Groups workbench choice filters with captions. */
public final class WorkbenchChoiceFilterBar extends Div {

    public WorkbenchChoiceFilterBar() {
        addClassName("flow-workbench-choice-filters");
        setWidthFull();
    }

    /**
     * Switches the filter to segmented presentation and binds the same title both to the visible
     * caption and to the filter's accessibleName property, so the radio group is named for
     * assistive technology.
     */
    public <T> void addFilter(WorkbenchChoiceFilter<T> filter, I18nBuilder title) {
        filter.useSegmentedPresentation();
        var caption = new Span();
        caption.addClassName("flow-workbench-choice-caption");
        title.bindText(caption);
        title.bindProperty(filter, "accessibleName");
        var group = new Div(caption, filter);
        group.addClassName("flow-workbench-choice-group");
        add(group);
    }
}
