package ch.horizon.ui.finance.components.projection;

import ch.horizon.ui.base.components.KpiCard;
import ch.horizon.ui.finance.util.FinanceUiDefaults;

import com.vaadin.flow.component.Composite;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.function.Function;

/**
 * Global Impact Header component for the projection detail.
 * <p>
 * Displays 4 KPI cards in a horizontal row showing key projection outcomes:
 * <ul>
 *   <li>End Wealth - The final wealth projection</li>
 *   <li>Confidence - Probability of success</li>
 *   <li>Tax Impact - Total accumulated taxes over the projection</li>
 *   <li>Goal Status - Whether the goal is reached</li>
 * </ul>
 *
 */
public class GlobalImpactHeader extends Composite<HorizontalLayout> {

    /**
     * Goal status for the goal indicator.
     *
     */
    public enum GoalStatus {
        /** Status not yet calculated */
        UNKNOWN,
        /** Goal reached */
        REACHED,
        /** Goal not yet reached */
        NOT_REACHED
    }

    /**
     * Resolves text keys. The constructor calls text() while building the cards, so this field is
     * assigned first.
     */
    private final Function<String, String> translation;
    private final KpiCard endWealthKpi;
    private final KpiCard confidenceKpi;
    private final KpiCard taxKpi;
    private final KpiCard fireKpi;

    /**
     * Creates a new GlobalImpactHeader with the specified text key provider.
     *
     * @param textKeyProvider provider for resolving text keys to localized strings
     */
    public GlobalImpactHeader(Function<String, String> textKeyProvider) {
        this.translation = textKeyProvider;

        HorizontalLayout content = getContent();
        content.addClassName("global-impact-header");
        content.setWidthFull();
        content.setSpacing(true);
        content.setJustifyContentMode(FlexComponent.JustifyContentMode.START);
        content.setAlignItems(FlexComponent.Alignment.STRETCH);

        // Create all 4 KPI cards using the KpiCard component
        endWealthKpi = new KpiCard(
            VaadinIcon.CHART_LINE,
            text("kpi.endWealth"),
            "0.00")
            .withHero(true)
            .withCompact(true)
            .withAlignItems(FlexComponent.Alignment.STRETCH)
            .withVariant("positive")
            .withSecondaryText(text("kpi.endWealth.copy"));

        confidenceKpi = new KpiCard(
            VaadinIcon.SHIELD,
            text("kpi.confidence"),
            "0.0%")
            .withCompact(true)
            .withAlignItems(FlexComponent.Alignment.STRETCH)
            .withVariant("muted")
            .withSecondaryText(text("kpi.confidence.copy"));

        taxKpi = new KpiCard(
            VaadinIcon.CASH,
            text("kpi.tax"),
            "0.00")
            .withCompact(true)
            .withAlignItems(FlexComponent.Alignment.STRETCH)
            .withVariant("warning")
            .withSecondaryText(text("kpi.tax.copy"));

        // The goal card starts with the "unknown" status text rather than a number, matching what
        // update() shows for a null or UNKNOWN status.
        fireKpi = new KpiCard(
            VaadinIcon.FLIGHT_TAKEOFF,
            text("kpi.goal"),
            text("status.unknown"))
            .withCompact(true)
            .withAlignItems(FlexComponent.Alignment.STRETCH)
            .withVariant("muted")
            .withSecondaryText(text("kpi.goal.copy"));

        // Cards are laid out left to right in this order.
        content.add(endWealthKpi, confidenceKpi, taxKpi, fireKpi);

        // Default to presenter mode for larger KPI values
        setPresenterMode(true);
    }

    /**
     * Updates the header with projection data.
     *
     * @param endWealth      the final wealth projection value
     * @param confidence     the probability of success (0-100)
     * @param totalTaxes     the total accumulated taxes over the projection
     */
    public void update(BigDecimal endWealth, BigDecimal confidence, BigDecimal totalTaxes) {
        // Without a goal status the goal card falls back to "unknown".
        update(endWealth, confidence, totalTaxes, GoalStatus.UNKNOWN);
    }

    /**
     * Updates the header with projection data including goal status.
     *
     * @param endWealth      the final wealth projection value
     * @param confidence     the probability of success (0-100)
     * @param totalTaxes     the total accumulated taxes over the projection
     * @param goalStatus     the goal status
     */
    public void update(BigDecimal endWealth, BigDecimal confidence, BigDecimal totalTaxes, GoalStatus goalStatus) {
        // Update end wealth - use system currency as default
        endWealthKpi.withSensitiveValue(endWealth, FinanceUiDefaults.SYSTEM_CURRENCY, null);

        // Update confidence (as percentage)
        confidenceKpi.withValueText(formatPercentage(confidence))
            .withValueColorSuccess(confidence != null && confidence.compareTo(new BigDecimal("80")) >= 0)
            .withValueColorError(confidence != null && confidence.compareTo(new BigDecimal("60")) < 0)
            .withVariant(confidence != null && confidence.compareTo(new BigDecimal("80")) >= 0
                ? "positive"
                : confidence != null && confidence.compareTo(new BigDecimal("60")) < 0 ? "critical" : "warning")
            .withSecondaryText(buildConfidenceHint(confidence));

        // Update tax impact
        taxKpi.withSensitiveValue(totalTaxes, FinanceUiDefaults.SYSTEM_CURRENCY, null)
            .withValueColorError(totalTaxes != null && totalTaxes.signum() > 0)
            .withVariant(totalTaxes != null && totalTaxes.signum() > 0 ? "warning" : "muted")
            .withSecondaryText(buildTaxHint(totalTaxes));

        // Update goal status
        GoalStatus effectiveStatus = goalStatus != null ? goalStatus : GoalStatus.UNKNOWN;
        // A null status was already mapped to UNKNOWN. Both switches name every constant, so a new
        // GoalStatus value will not compile until it gets a key and a variant here.
        fireKpi.withValueText(text(switch (effectiveStatus) {
            case UNKNOWN -> "status.unknown";
            case REACHED -> "status.reached";
            case NOT_REACHED -> "status.not-reached";
        }))
            .withVariant(switch (effectiveStatus) {
                case UNKNOWN -> "muted";
                case REACHED -> "positive";
                case NOT_REACHED -> "critical";
            })
            .withSecondaryText(text("kpi.goal.copy"));
    }

    /**
     * Sets presenter mode for larger, more prominent KPI values.
     *
     * @param presenterMode true to enable presenter mode
     */
    public void setPresenterMode(boolean presenterMode) {
        // Switches the header class and the hero style on all four cards together. Passing false
        // also drops hero styling from the end-wealth card, even though it was built with hero on.
        HorizontalLayout content = getContent();
        if (presenterMode) {
            content.addClassName("global-impact-header-presenter");
        } else {
            content.removeClassName("global-impact-header-presenter");
        }

        // Update all cards to use hero styling
        endWealthKpi.withHero(presenterMode);
        confidenceKpi.withHero(presenterMode);
        taxKpi.withHero(presenterMode);
        fireKpi.withHero(presenterMode);
    }

    /**
     * Sets custom labels for the KPI cards.
     * This allows customization of the card labels.
     *
     * @param endWealthLabel  label for the End Wealth card
     * @param confidenceLabel label for the Confidence card
     * @param taxLabel        label for the Tax Impact card
     */
    public void setLabels(String endWealthLabel, String confidenceLabel, String taxLabel) {
        // Changes only the first three titles; the goal card keeps its translated title.
        endWealthKpi.withTitle(endWealthLabel);
        confidenceKpi.withTitle(confidenceLabel);
        taxKpi.withTitle(taxLabel);
    }

    /**
     * Formats a percentage value for display.
     *
     * @param value the percentage value (0-100)
     * @return formatted percentage string with % symbol
     */
    private String formatPercentage(BigDecimal value) {
        // A null value shows "0.0%", the same as the initial card text.
        if (value == null) {
            return "0.0%";
        }
        // The value is rounded to one decimal and trailing zeros are dropped, so 72.456 gives
        // "72.5%" and 80.04 gives "80%". A zero value gives "0%", not "0.0%".
        return value.setScale(1, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString() + "%";
    }

    /**
     * Uses the same bands as update(): 80 or more is stable, 60 up to 80 is review, and below 60
     * is action. A null value gets the "unavailable" hint, while update() styles it as "warning".
     */
    private String buildConfidenceHint(BigDecimal confidence) {
        if (confidence == null) {
            return text("kpi.confidence.unavailable");
        }
        if (confidence.compareTo(new BigDecimal("80")) >= 0) {
            return text("kpi.confidence.stable");
        }
        if (confidence.compareTo(new BigDecimal("60")) >= 0) {
            return text("kpi.confidence.review");
        }
        return text("kpi.confidence.action");
    }

    /**
     * Any non-zero total, negative ones included, gets the cumulative hint. update() marks only
     * positive totals as an error.
     */
    private String buildTaxHint(BigDecimal totalTaxes) {
        if (totalTaxes == null || totalTaxes.signum() == 0) {
            return text("kpi.tax.none");
        }
        return text("kpi.tax.cumulative");
    }

    private String text(String key) {
        return translation.apply(key);
    }
}
