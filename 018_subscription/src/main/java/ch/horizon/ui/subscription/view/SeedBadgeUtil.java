package ch.horizon.ui.subscription.view;

import ch.horizon.ui.base.util.BadgeUtil;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.html.Span;

/**
 * Central renderer for the small "seed owned" badge used in subscription admin grids.
 *
 * <p>Returns a contrast badge for seed-managed rows, or an empty {@link Span} for non-seed rows so
 * the grid column stays blank.
 */
final class SeedBadgeUtil {

    /**
     * Static helper only; it is never instantiated.
     */
    private SeedBadgeUtil() {
    }

    /**
     * labelText is used only when seedManaged is true; non-seed rows get a blank span.
     */
    static Component createSeedBadge(boolean seedManaged, String labelText) {
        if (!seedManaged) {
            // Empty span keeps the grid cell renderable for non-seed rows without showing a badge.
            return new Span();
        }
        return BadgeUtil.createBadge(labelText, BadgeUtil.BadgeStyle.CONTRAST);
    }
}
