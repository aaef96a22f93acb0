/*
 * Lists the consulting workflow steps, each tied to a fixed element id string that elementId
 * returns.
 */
package ch.horizon.ui.finance.view.consulting.workflow;

public enum ConsultingWorkflowStep {
    CASE("consulting-step-case"),
    BASELINE("consulting-step-baseline"),
    PERSONAS("consulting-step-personas"),
    SCENARIO("consulting-step-scenario"),
    ASSETS("consulting-step-assets"),
    CASHFLOWS("consulting-step-cashflows"),
    REAL_ESTATE("consulting-step-real-estate"),
    TARGET_ALLOCATION("consulting-step-target-allocation"),
    ADVISOR("consulting-step-advisor"),
    DATA_CHECK("consulting-step-data-check"),
    TASKS("consulting-step-tasks"),
    SIMULATION("consulting-step-simulation"),
    COMPARISON("consulting-step-comparison");

    private final String elementId;

    ConsultingWorkflowStep(String elementId) {
        this.elementId = elementId;
    }

    public String elementId() {
        return elementId;
    }
}
