/*
 * Scenario categories, stored by constant name; Scenario defaults to OTHER.
 */
package ch.horizon.finance.model.simulation;

public enum ScenarioCategory {
    OPTIMISTIC,
    PESSIMISTIC,
    STRESS_TEST,
    OTHER;

    public static final String I18N_PREFIX = "scenariocategory.";
}
