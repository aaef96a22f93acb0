package ch.horizon.ui.base.workbench;

/**
 * Default switches for a workbench view: no minimum table width, reference layout off, compact
 * introduction and full-width toolbar rows on.
 */
public interface FlowWorkbenchLayoutConfiguration {

    default double getMinimumTableWidthRem() {
        return 0;
    }

    default boolean useReferenceWorkbench() {
        return false;
    }

    default boolean useCompactIntroduction() {
        return true;
    }

    default boolean useFullWidthToolbarRows() {
        return true;
    }
}
