/*
 * Maps consulting DTO values to display strings: German case-status labels, badge texts, badge CSS
 * class names, and a keyword bucket name for warning texts. Text methods return a placeholder on
 * null, while CSS methods fall back to the lowest level, INFO. For the DataGap overloads, a
 * blocking flag overrides the gap's severity; otherwise they delegate to the overload that matches
 * the type of severity().
 */
package ch.horizon.ui.finance.service;

import ch.horizon.finance.dto.consulting.CaseTask;
import ch.horizon.finance.dto.consulting.ConsultingCaseStatus;
import ch.horizon.finance.dto.consulting.ConsultingRecommendation;
import ch.horizon.finance.dto.consulting.DataGap;
import ch.horizon.finance.dto.consulting.ValidationDiagnostic;

import java.util.Locale;

public final class ConsultingDisplayMapper {

	public String formatCaseStatus(ConsultingCaseStatus status) {
		if (status == null) {
			return "Unbekannt";
		}
		// Switch expressions over enums must be exhaustive, so adding a status constant fails
		// compilation until a label is added here.
		return switch (status) {
			case ACTION_REQUIRED -> "Handlungsbedarf";
			case DATA_GAPS -> "Datenlücken vorhanden";
			case READY_FOR_REVIEW -> "Bereit zur Besprechung";
		};
	}

	public String badgeText(CaseTask.Priority priority) {
		if (priority == null) {
			return "-";
		}
		return switch (priority) {
			case HIGH -> "HIGH";
			case MEDIUM -> "MEDIUM";
			case LOW -> "LOW";
		};
	}

	public String badgeText(DataGap dataGap) {
		if (dataGap == null) {
			return "-";
		}
		return dataGap.blocking() ? "BLOCKIERT" : badgeText(dataGap.severity());
	}

	public String badgeText(ConsultingRecommendation.Severity severity) {
		if (severity == null) {
			return "-";
		}
		return severity.name();
	}

	public String badgeCssClass(CaseTask.Priority priority) {
		// A null priority is treated as LOW and so maps to INFO.
		return switch (priority != null ? priority : CaseTask.Priority.LOW) {
			case HIGH -> "CRITICAL";
			case MEDIUM -> "WARNING";
			case LOW -> "INFO";
		};
	}

	public String badgeCssClass(DataGap dataGap) {
		if (dataGap != null && dataGap.blocking()) {
			return "CRITICAL";
		}
		return dataGap != null ? badgeCssClass(dataGap.severity()) : "INFO";
	}

	public String badgeCssClass(ConsultingRecommendation.Severity severity) {
		return switch (severity != null ? severity : ConsultingRecommendation.Severity.INFO) {
			case CRITICAL -> "CRITICAL";
			case WARNING -> "WARNING";
			case INFO -> "INFO";
		};
	}

	public String badgeText(ValidationDiagnostic.Severity severity) {
		if (severity == null) {
			return "-";
		}
		return severity.name();
	}

	public String badgeCssClass(ValidationDiagnostic.Severity severity) {
		return switch (severity != null ? severity : ValidationDiagnostic.Severity.INFO) {
			case ERROR -> "CRITICAL";
			case WARNING -> "WARNING";
			case INFO -> "INFO";
		};
	}

	/**
	 * The first match wins: "tax_projection" yields TAX because tax is checked before projection.
	 * The result is one of the five Bucket names of ConsultingWarningRegistry, but the steuer, fx,
	 * currency and währung keywords that class checks are not checked here.
	 */
	public String normalizeWarningBucket(String value) {
		if (value == null || value.isBlank()) {
			return "GENERAL";
		}
		String normalized = value.toLowerCase(Locale.ROOT);
		if (normalized.contains("fire") || normalized.contains("timing")) {
			return "TIMING";
		}
		if (normalized.contains("tax")) {
			return "TAX";
		}
		if (normalized.contains("projection")) {
			return "PROJECTION";
		}
		if (normalized.contains("journal")) {
			return "JOURNAL";
		}
		return "GENERAL";
	}
}
