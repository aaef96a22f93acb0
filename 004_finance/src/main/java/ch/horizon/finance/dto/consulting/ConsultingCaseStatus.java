/*
 * Workflow state of a consulting case, from open data gaps to ready for review.
 */
package ch.horizon.finance.dto.consulting;

public enum ConsultingCaseStatus {
    DATA_GAPS,
    ACTION_REQUIRED,
    READY_FOR_REVIEW
}
