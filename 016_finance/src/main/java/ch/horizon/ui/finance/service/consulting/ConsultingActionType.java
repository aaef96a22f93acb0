/*
 * Enumerates the action kinds the cockpit can offer, with a flag for the kinds that change data.
 */
package ch.horizon.ui.finance.service.consulting;

public enum ConsultingActionType {
    OPEN_CASE,
    CREATE_BASELINE,
    CREATE_PROPOSAL,
    EDIT_PROJECTION,
    START_SIMULATION,
    OPEN_COMPARISON,
    VIEW_REPORT,
    COMPLETE_DATA,
    START_ONBOARDING,
    OPEN_MEETING;

    /**
     * Four kinds count as writes.
     */
    public boolean requiresWriteAccess() {
        return this == CREATE_BASELINE || this == CREATE_PROPOSAL || this == EDIT_PROJECTION || this == START_ONBOARDING;
    }
}
