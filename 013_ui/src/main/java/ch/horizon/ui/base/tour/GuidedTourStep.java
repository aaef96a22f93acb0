/*
 * One tour step: an anchor id to point at, or null for a centered popover, plus title and body.
 */
package ch.horizon.ui.base.tour;

public record GuidedTourStep(String anchorId, String title, String body) {

    public static GuidedTourStep centered(String title, String body) {
        return new GuidedTourStep(null, title, body);
    }
}
