package ch.horizon.ui.base.util;

import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.data.renderer.ComponentRenderer;

import java.util.function.Function;

/**
 * Utility for rendering a {@link VaadinIcon} and text label side by side in any Vaadin component.
 */
public class IconTextRenderer {

    /**
     * Creates a {@link ComponentRenderer} that renders a {@link VaadinIcon} and a {@link Span} text label
     * inside a styled {@link HorizontalLayout}.
     *
     * @param itemExtractor  Function to extract the item from the source object
     * @param iconProvider   Function to determine the {@link VaadinIcon} to display
     * @param labelGenerator Function to determine the text label to display
     * @return ComponentRenderer that renders a HorizontalLayout with icon and text
     */
    public static <SOURCE, ICON_TYPE> ComponentRenderer<HorizontalLayout, SOURCE> create(
            Function<SOURCE, ICON_TYPE> itemExtractor,
            Function<ICON_TYPE, VaadinIcon> iconProvider,
            Function<ICON_TYPE, String> labelGenerator) {
        // The lambda runs once per rendered item and builds a fresh layout each time.
        return new ComponentRenderer<>(source -> {
            ICON_TYPE item = itemExtractor.apply(source);
            // A null item gives an empty layout, so neither provider is ever called with null.
            if (item == null) return new HorizontalLayout();

            // The provider must not return null, because create() is called on the result.
            VaadinIcon vaadinIcon = iconProvider.apply(item);
            Span label = new Span(labelGenerator.apply(item));
            // Children are always the icon first, then the label.
            var layout = new HorizontalLayout(vaadinIcon.create(), label);

            // Only the child created from VaadinIcon is an Icon. The type filter below therefore
            // tags the icon and never the Span label.
            layout.addClassName("icon-text-renderer");
            layout.setAlignItems(FlexComponent.Alignment.CENTER);
            layout.setSpacing(true);

            // Add classes to the icon
            layout.getChildren()
                    .filter(Icon.class::isInstance)
                    .forEach(component -> component.addClassName("icon-text-renderer-icon"));

            return layout;
        });
    }

    /**
     * Convenience method for when the source object is the item itself.
     *
     * @param iconProvider   Function to determine the {@link VaadinIcon} from the item
     * @param labelGenerator Function to determine the text label from the item
     * @return ComponentRenderer that renders a HorizontalLayout with icon and text
     */
    public static <T> ComponentRenderer<HorizontalLayout, T> create(
            Function<T, VaadinIcon> iconProvider,
            Function<T, String> labelGenerator) {
        // With the identity extractor, null items still produce the empty layout.
        return create(item -> item, iconProvider, labelGenerator);
    }
}
