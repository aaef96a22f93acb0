/*
 * Shows a badge with at most one of four semantic variants: each call removes SUCCESS, ERROR,
 * CONTRAST and WARNING before adding the given one, and turns the surface class on only for
 * WARNING.
 */
package ch.horizon.ui.base.workbench;

import com.vaadin.flow.component.badge.Badge;
import com.vaadin.flow.component.badge.BadgeVariant;

/** Badge showing exactly one semantic status variant. */
public final class WorkbenchStatusBadge extends Badge {

  public void setSemanticVariant(BadgeVariant variant) {
    removeThemeVariants(
        BadgeVariant.SUCCESS,
        BadgeVariant.ERROR,
        BadgeVariant.CONTRAST,
        BadgeVariant.WARNING);
    addThemeVariants(variant);
    setClassName("ref-workbench-status-badge-surface", variant == BadgeVariant.WARNING);
  }
}
