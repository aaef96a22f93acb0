/*
 * Sorts validation diagnostics and simulation journal entries into warning buckets by searching
 * lower-cased texts for keywords, and labels journal categories. Both bucketFor overloads pick a
 * primary text and a fallback text and pass them to bucketForValue. That method checks keyword
 * groups in a fixed order. isWarningLike separately decides whether a text reads as a warning.
 */
package ch.horizon.ui.finance.service;

import ch.horizon.finance.dto.consulting.ValidationDiagnostic;
import ch.horizon.finance.dto.simulation.JournalCategory;
import ch.horizon.finance.dto.simulation.SimulationJournalEntry;

import java.util.Locale;

public final class ConsultingWarningRegistry {

	public enum Bucket {
		TIMING,
		TAX,
		PROJECTION,
		JOURNAL,
		GENERAL
	}

	public Bucket bucketFor(ValidationDiagnostic diagnostic) {
		if (diagnostic == null) {
			return Bucket.GENERAL;
		}
		return bucketForValue(diagnostic.messageKey(), diagnostic.entityType());
	}

	public Bucket bucketFor(SimulationJournalEntry entry) {
		if (entry == null) {
			return Bucket.GENERAL;
		}
		// The message key is preferred. The reasoning text is used only when the key is null, and
		// the category name only when both are null.
		String value = entry.messageKey() != null ? entry.messageKey() : entry.logicReasoning();
		return bucketForValue(value, entry.category() != null ? entry.category().name() : null);
	}

	public boolean isWarningLike(String value) {
		if (value == null) {
			return false;
		}
		String normalized = value.toLowerCase(Locale.ROOT);
		return normalized.contains("warning")
			|| normalized.contains("crunch")
			|| normalized.contains("overrun")
			|| normalized.contains("guardrail")
			|| normalized.contains("fallback")
			|| normalized.contains("fire");
	}

	public boolean isJournalWarning(SimulationJournalEntry entry) {
		return entry != null && isWarningLike(entry.messageKey());
	}

	public String labelFor(JournalCategory category) {
		return switch (category != null ? category : JournalCategory.SYSTEM) {
			case FISCAL -> "Tax";
			case LIQUIDITY -> "Liquidity";
			case MARKET -> "Market";
			case LIFECYCLE -> "Lifecycle";
			case SYSTEM -> "System";
		};
	}

	/**
	 * The fallback is used only when value is null; a blank value yields GENERAL without looking
	 * at the fallback. Example: "fire.tax" gives TIMING because the timing group is checked first.
	 */
	private Bucket bucketForValue(String value, String fallback) {
		String normalized = value != null ? value : fallback;
		if (normalized == null) {
			return Bucket.GENERAL;
		}
		String lower = normalized.toLowerCase(Locale.ROOT);
		if (lower.contains("fire") || lower.contains("timing")) {
			return Bucket.TIMING;
		}
		if (lower.contains("tax") || lower.contains("steuer")) {
			return Bucket.TAX;
		}
		if (lower.contains("fx") || lower.contains("currency") || lower.contains("währung")) {
			return Bucket.PROJECTION;
		}
		if (lower.contains("projection")) {
			return Bucket.PROJECTION;
		}
		if (lower.contains("journal")) {
			return Bucket.JOURNAL;
		}
		return Bucket.GENERAL;
	}
}
