/*
 * Describes one quality check with its code, severity, text keys and the step and selector it
 * points to. The compact constructor replaces a null severity with INFO and a null step with
 * DATA_CHECK.
 */
package ch.horizon.ui.finance.view.consulting.actions;

import ch.horizon.finance.dto.consulting.ValidationDiagnostic;
import ch.horizon.ui.finance.view.consulting.workflow.ConsultingWorkflowStep;

public record ConsultingQualityCheck(
		String code,
		ValidationDiagnostic.Severity severity,
		String titleKey,
		String detailKey,
		ConsultingWorkflowStep targetStep,
		String targetSelector) {

	public ConsultingQualityCheck {
		severity = severity != null ? severity : ValidationDiagnostic.Severity.INFO;
		targetStep = targetStep != null ? targetStep : ConsultingWorkflowStep.DATA_CHECK;
	}
}
