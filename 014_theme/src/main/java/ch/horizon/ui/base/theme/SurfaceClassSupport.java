/*
 * Package-private helpers that add CSS class names to a component and return that same component
 * for chaining. A null component raises a NullPointerException.
 */
package ch.horizon.ui.base.theme;

import com.vaadin.flow.component.Component;

import java.util.Objects;

final class SurfaceClassSupport {

    private SurfaceClassSupport() {
    }

    static <T extends Component> T applyDepth(
            T component,
            String baseClass,
            String depthClass,
            String... depthClasses
    ) {
        T target = Objects.requireNonNull(component);
        // Clearing every listed depth first means only the chosen depth remains among them. The
        // chosen class is added back even though it was just removed.
        target.removeClassNames(depthClasses);
        target.addClassNames(baseClass, depthClass);
        return target;
    }

    static <T extends Component> T interactive(
            T component,
            String baseClass,
            String interactiveClass
    ) {
        T target = Objects.requireNonNull(component);
        target.addClassNames(baseClass, interactiveClass);
        return target;
    }
}
