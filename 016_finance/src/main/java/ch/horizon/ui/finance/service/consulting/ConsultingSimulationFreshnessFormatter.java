/*
 * Turns the simulation state of a projection or cockpit case into consultant-facing text: a status
 * label, a detail sentence, affected result areas, an action hint, and an HTML notice combining
 * them. Both sources are first copied into the SimulationFreshness record, and each formatting
 * method treats a null record as empty. The state is decided in a fixed order: not run when
 * neither a timestamp nor a probability is set, stale when a stale-since timestamp exists, and
 * current otherwise. All wording comes from the caller's messageResolver by translation key, and
 * noticeHtml escapes each piece of text before embedding it.
 */
package ch.horizon.ui.finance.service.consulting;

import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.model.projection.ProjectionSimulationChangeArea;
import ch.horizon.ui.base.util.FormatUtil;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/**
 * Pure presentation-layer mapping from simulation freshness state to consultant-facing wording.
 */
public final class ConsultingSimulationFreshnessFormatter {

    private ConsultingSimulationFreshnessFormatter() {
    }

    /**
     * Minimal freshness input.
     *
     * @param probabilityOfSuccess current simulation result
     * @param lastSimulationAt timestamp of the last executed simulation
     * @param simulationStaleSince first timestamp where the result may no longer be current
     * @param simulationStaleArea changed area that invalidated the result
     */
    public record SimulationFreshness(BigDecimal probabilityOfSuccess,
                                      LocalDateTime lastSimulationAt,
                                      LocalDateTime simulationStaleSince,
                                      ProjectionSimulationChangeArea simulationStaleArea) {

        /**
         * Either value alone counts as a result. A probability without a timestamp is therefore
         * "current", and its detail shows the unknown-date text.
         */
        public boolean hasSimulationResult() {
            return lastSimulationAt != null || probabilityOfSuccess != null;
        }

        /**
         * Staleness depends only on the stale-since timestamp; the area may still be null.
         */
        public boolean stale() {
            return simulationStaleSince != null;
        }
    }

    /**
     * A null case maps to the empty record, which reads as not run.
     */
    public static SimulationFreshness fromCase(final ConsultingCockpitCase consultingCase) {
        return consultingCase == null
                ? empty()
                : new SimulationFreshness(
                consultingCase.probabilityOfSuccess(),
                consultingCase.lastSimulationAt(),
                consultingCase.simulationStaleSince(),
                consultingCase.simulationStaleArea());
    }

    public static SimulationFreshness fromProjection(final Projection projection) {
        return projection == null
                ? empty()
                : new SimulationFreshness(
                projection.getProbabilityOfSuccess(),
                projection.getLastSimulationAt(),
                projection.getSimulationStaleSince(),
                projection.getSimulationStaleArea());
    }

    public static SimulationFreshness empty() {
        return new SimulationFreshness(null, null, null, null);
    }

    /**
     * The not-run check precedes the stale check, so a stale-since timestamp without any result
     * still shows not-run. The messageResolver must be non-null.
     */
    public static String statusLabel(final SimulationFreshness freshness,
                                     final Function<String, String> messageResolver) {
        final SimulationFreshness resolved = freshness != null ? freshness : empty();
        if (!resolved.hasSimulationResult()) {
            return messageResolver.apply("simulation.status.not-run");
        }
        if (resolved.stale()) {
            return messageResolver.apply("simulation.status.stale");
        }
        return messageResolver.apply("simulation.status.current");
    }

    public static String statusDetail(final SimulationFreshness freshness,
                                      final Locale locale,
                                      final Function<String, String> messageResolver) {
        final SimulationFreshness resolved = freshness != null ? freshness : empty();
        if (!resolved.hasSimulationResult()) {
            return messageResolver.apply("simulation.detail.not-run");
        }
        // The placeholders are {0} = area, {1} = stale since, {2} = last run. They are filled by
        // plain String.replace rather than MessageFormat, so each occurrence is replaced and
        // apostrophes need no quoting.
        if (resolved.stale()) {
            return messageResolver.apply("simulation.detail.stale")
                    .replace("{0}", areaLabel(resolved.simulationStaleArea(), messageResolver))
                    .replace("{1}", formatDateTime(resolved.simulationStaleSince(), locale, messageResolver))
                    .replace("{2}", formatDateTime(resolved.lastSimulationAt(), locale, messageResolver));
        }
        return messageResolver.apply("simulation.detail.current")
                .replace("{0}", formatDateTime(resolved.lastSimulationAt(), locale, messageResolver));
    }

    public static String areaLabel(final ProjectionSimulationChangeArea area,
                                   final Function<String, String> messageResolver) {
        if (area == null) {
            return messageResolver.apply("simulation.area.unknown");
        }
        // An area constant named FOO_BAR becomes the key "simulation.area.foo-bar".
        final String key = "simulation.area." + area.name().toLowerCase(Locale.ROOT).replace('_', '-');
        return messageResolver.apply(key);
    }

    public static List<String> affectedResultAreas(final SimulationFreshness freshness,
                                                   final Function<String, String> messageResolver) {
        final SimulationFreshness resolved = freshness != null ? freshness : empty();
        // Only staleness is checked here, not whether a result exists.
        if (!resolved.stale()) {
            return List.of();
        }
        // A missing area uses the "unknown" segment. Exactly three keys are resolved in every
        // stale case.
        final String areaKey = resolved.simulationStaleArea() != null
                ? resolved.simulationStaleArea().name().toLowerCase(Locale.ROOT).replace('_', '-')
                : "unknown";
        return List.of(
                messageResolver.apply("simulation.affected." + areaKey + ".primary"),
                messageResolver.apply("simulation.affected." + areaKey + ".secondary"),
                messageResolver.apply("simulation.affected." + areaKey + ".tertiary"));
    }

    public static String actionHint(final SimulationFreshness freshness,
                                    final Function<String, String> messageResolver) {
        final SimulationFreshness resolved = freshness != null ? freshness : empty();
        if (resolved.stale()) {
            return messageResolver.apply("simulation.action.stale-hint");
        }
        // Returns an empty string rather than null, so callers can test with isBlank.
        return "";
    }

    public static String noticeHtml(final SimulationFreshness freshness,
                                    final Locale locale,
                                    final Function<String, String> messageResolver) {
        final SimulationFreshness resolved = freshness != null ? freshness : empty();
        // Each CSS custom property carries a fallback value in case the first variable is
        // undefined.
        final String background = resolved.stale()
                ? "var(--app-feedback-warning-surface, var(--lumo-warning-color-10pct))"
                : "var(--app-panel-surface-soft, var(--lumo-contrast-5pct))";
        final StringBuilder html = new StringBuilder("<div class='simulation-freshness-notice' style='")
                .append("padding:12px 16px;margin:0 0 16px 0;border-radius:6px;")
                .append("border:1px solid var(--app-panel-border, var(--lumo-contrast-10pct));")
                .append("background:").append(background).append(";'>");
        // The label and detail are escaped after resolution because resolved messages and
        // formatted dates are inserted as text.
        html.append("<strong>").append(escape(statusLabel(resolved, messageResolver))).append("</strong><br/>")
                .append("<span>").append(escape(statusDetail(resolved, locale, messageResolver))).append("</span>");

        final List<String> affectedAreas = affectedResultAreas(resolved, messageResolver);
        if (!affectedAreas.isEmpty()) {
            html.append("<div style='margin-top:8px;'><span>")
                    .append(escape(messageResolver.apply("simulation.affected.heading")))
                    .append("</span><ul style='margin:4px 0 0 18px;padding:0;'>");
            affectedAreas.forEach(area -> html.append("<li>").append(escape(area)).append("</li>"));
            html.append("</ul></div>");
        }

        final String actionHint = actionHint(resolved, messageResolver);
        // This also skips a hint that the resolver returned as whitespace only.
        if (!actionHint.isBlank()) {
            html.append("<div style='margin-top:8px;font-weight:600;'>")
                    .append(escape(actionHint))
                    .append("</div>");
        }
        html.append("</div>");
        return html.toString();
    }

    private static String formatDateTime(final LocalDateTime value,
                                         final Locale locale,
                                         final Function<String, String> messageResolver) {
        // A missing timestamp becomes the resolver's unknown-date text instead of being formatted.
        return value != null
                ? FormatUtil.formatDateTime(value, locale)
                : messageResolver.apply("simulation.detail.unknown-date");
    }

    /**
     * "&" is replaced first so entities produced by later replacements are not escaped again. For
     * example, "<" becomes "&lt;", not "&amp;lt;". Null becomes an empty string.
     */
    private static String escape(final String value) {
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
