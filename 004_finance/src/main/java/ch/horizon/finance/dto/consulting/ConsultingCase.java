package ch.horizon.finance.dto.consulting;

/**
 * Consulting case combining a financial plan with its active, baseline and proposal projections.
 *
 * @param financialPlanId      the reusable persona, goal and portfolio bundle
 * @param financialPlanName    the name of the reusable plan basis
 * @param activeProjectionId   the editable active projection within the plan
 * @param baselineProjectionId the stored baseline reference, or null if missing
 * @param proposalProjectionId the separate proposal projection, or null if missing
 * @param status               the overall workflow status of the case
 */
public record ConsultingCase(
        Long financialPlanId,
        String financialPlanName,
        Long activeProjectionId,
        Long baselineProjectionId,
        Long proposalProjectionId,
        ConsultingCaseStatus status
) {
}
