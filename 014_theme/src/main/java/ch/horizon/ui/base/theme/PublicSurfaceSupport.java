/*
 * Tags Vaadin components with the public-surface CSS classes. Each depth method sets the base
 * class plus one depth class. interactive adds the base class plus an interactive marker. Every
 * method returns the component it was given, so calls can be chained, and the work is delegated to
 * SurfaceClassSupport using this class's names.
 */
package ch.horizon.ui.base.theme;

import com.vaadin.flow.component.Component;

/**
 * Applies the public surface-depth CSS classes.
 */
public final class PublicSurfaceSupport {

    private static final String BASE_CLASS = "public-surface";
    private static final String PROMINENT_CLASS = "public-surface-prominent";
    private static final String STANDARD_CLASS = "public-surface-standard";
    private static final String COMPACT_CLASS = "public-surface-compact";

    private PublicSurfaceSupport() {
    }

    public static <T extends Component> T prominent(T component) {
        return applyDepth(component, PROMINENT_CLASS);
    }

    public static <T extends Component> T standard(T component) {
        return applyDepth(component, STANDARD_CLASS);
    }

    public static <T extends Component> T compact(T component) {
        return applyDepth(component, COMPACT_CLASS);
    }

    public static <T extends Component> T interactive(T component) {
        return SurfaceClassSupport.interactive(component, BASE_CLASS, "public-surface-interactive");
    }

    /**
     * All three depth classes are passed for removal. For example, calling compact on a prominent
     * component leaves public-surface and public-surface-compact but no public-surface-prominent.
     */
    private static <T extends Component> T applyDepth(T component, String depthClass) {
        return SurfaceClassSupport.applyDepth(
                component,
                BASE_CLASS,
                depthClass,
                PROMINENT_CLASS,
                STANDARD_CLASS,
                COMPACT_CLASS
        );
    }
}
