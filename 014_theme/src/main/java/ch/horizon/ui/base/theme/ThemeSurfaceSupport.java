package ch.horizon.ui.base.theme;

import com.vaadin.flow.component.Component;

/**
 * Creates theme-aware surface components through one global class convention.
 *
 * <p>The returned Vaadin components keep their normal component type, so callers can read fields, add content, set
 * layout properties, and continue using fluent Java APIs after applying a surface class.</p>
 */
public final class ThemeSurfaceSupport {

    /**
     * The other class names are built from this base name, for example "theme-surface-prominent"
     * or "theme-surface-interactive".
     */
    private static final String BASE_CLASS = "theme-surface";
    private static final String PROMINENT_CLASS = BASE_CLASS + "-prominent";
    private static final String STANDARD_CLASS = BASE_CLASS + "-standard";
    private static final String COMPACT_CLASS = BASE_CLASS + "-compact";

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private ThemeSurfaceSupport() {
    }

    /**
     * Applies the prominent surface convention for primary cards and key content areas.
     *
     * @param component component that should become the surface
     * @param <T> Vaadin component type
     * @return the same component for Java method chaining
     */
    public static <T extends Component> T prominent(T component) {
        return applyDepth(component, PROMINENT_CLASS);
    }

    /**
     * Applies the standard surface convention for repeated entries, dialogs and utility panels.
     *
     * @param component component that should become the surface
     * @param <T> Vaadin component type
     * @return the same component for Java method chaining
     */
    public static <T extends Component> T standard(T component) {
        return applyDepth(component, STANDARD_CLASS);
    }

    /**
     * Applies the compact surface convention for dense contextual surfaces.
     *
     * @param component component that should become the surface
     * @param <T> Vaadin component type
     * @return the same component for Java method chaining
     */
    public static <T extends Component> T compact(T component) {
        return applyDepth(component, COMPACT_CLASS);
    }

    /**
     * Adds the optional interactive surface behavior for clickable tiles.
     *
     * @param component component that already has a surface depth class
     * @param <T> Vaadin component type
     * @return the same component for Java method chaining
     */
    public static <T extends Component> T interactive(T component) {
        // As the parameter description says, this expects a component that already has one of the
        // depth classes from prominent, standard or compact.
        return SurfaceClassSupport.interactive(component, BASE_CLASS, BASE_CLASS + "-interactive");
    }

    private static <T extends Component> T applyDepth(T component, String depthClass) {
        // Passes the chosen depth class together with all three depth classes and the base class
        // to SurfaceClassSupport.
        return SurfaceClassSupport.applyDepth(component, BASE_CLASS, depthClass, PROMINENT_CLASS, STANDARD_CLASS,
                COMPACT_CLASS);
    }
}
