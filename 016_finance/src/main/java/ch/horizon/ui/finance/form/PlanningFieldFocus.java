/*
 * Single callback contract: move input focus to the editor field identified by a feature name.
 */
package ch.horizon.ui.finance.form;

public interface PlanningFieldFocus {
    void focusEditorField(String featureName);
}
