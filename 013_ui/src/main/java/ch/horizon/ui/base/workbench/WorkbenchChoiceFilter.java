package ch.horizon.ui.base.workbench;

import com.vaadin.flow.component.radiobutton.RadioButtonGroup;

/** A single-choice workbench filter based on a radio button group. */
public final class WorkbenchChoiceFilter<T> extends RadioButtonGroup<T> {

    public WorkbenchChoiceFilter() {
        addClassName("flow-workbench-choice-filter");
        setWidthFull();
    }

    /**
     * Adds a class only; repeated calls have no further effect.
     */
    public void useSegmentedPresentation() {
        addClassName("flow-workbench-choice-filter-segmented");
    }
}
