/*
 * Builds display text for a case's proposal variants: a one-line summary of a variant's main
 * difference, and an HTML notice for the variant whose projection id equals the case's active
 * projection. Keys are resolved through the supplied text function, and every inserted value is
 * HTML-escaped.
 */
package ch.horizon.ui.finance.view.consulting.actions;

import ch.horizon.ui.finance.service.consulting.ConsultingCockpitCase;
import ch.horizon.ui.finance.service.consulting.ConsultingProposalVariant;

import java.util.List;
import java.util.function.Function;

public final class ConsultingProposalVariantText {

	private ConsultingProposalVariantText() {
	}

	public static String formatDifference(
			ConsultingProposalVariant variant,
			Function<String, String> text) {
		// A missing variant or a missing difference key both give the text for the generic
		// no-difference key.
		if (variant == null || variant.primaryDifferenceKey() == null) {
			return text.apply("proposal.difference.none");
		}
		String label = text.apply(variant.primaryDifferenceKey());
		// A non-blank detail is appended after a colon, as in "Label: detail". A null or blank
		// detail leaves only the label.
		if (variant.primaryDifferenceDetail() != null && !variant.primaryDifferenceDetail().isBlank()) {
			return label + ": " + variant.primaryDifferenceDetail();
		}
		return label;
	}

	public static String reportHtml(ConsultingCockpitCase item, Function<String, String> text) {
		ConsultingProposalVariant active = activeVariant(item);
		// Without an active variant the result is the empty string and no notice markup is
		// produced.
		if (active == null) {
			return "";
		}
		return "<div class='simulation-freshness-notice' style='padding:12px 16px;margin:0 0 16px 0;border-radius:6px;"
				+ "border:1px solid var(--app-panel-border, var(--lumo-contrast-10pct));"
				+ "background:var(--app-panel-surface-soft, var(--lumo-contrast-5pct));'>"
				+ "<strong>" + escapeHtml(text.apply("proposal.report.context")) + "</strong><br/>"
				+ "<span>" + escapeHtml(active.name()) + " &middot; " + escapeHtml(text.apply(active.purposeKey())) + "</span><br/>"
				+ "<span>" + escapeHtml(formatDifference(active, text)) + "</span>"
				+ "</div>";
	}

	private static ConsultingProposalVariant activeVariant(ConsultingCockpitCase item) {
		// Returns null for a null case, a null or empty variant list, or a missing active
		// projection id. Otherwise it returns the first variant whose projection id matches.
		List<ConsultingProposalVariant> variants = item != null ? item.proposalVariants() : null;
		if (variants == null || variants.isEmpty() || item.activeProjectionId() == null) {
			return null;
		}
		return variants.stream()
				.filter(variant -> item.activeProjectionId().equals(variant.projectionId()))
				.findFirst()
				.orElse(null);
	}

	/**
	 * A null value becomes the empty string. The ampersand is replaced first so that entities
	 * added later are not escaped twice, which turns "<" into "&lt;" and not "&amp;lt;".
	 */
	private static String escapeHtml(String value) {
		if (value == null) {
			return "";
		}
		return value
				.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;")
				.replace("'", "&#39;");
	}
}
