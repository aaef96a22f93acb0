package ch.horizon.ui.base.util;

import com.vaadin.flow.component.badge.Badge;
import com.vaadin.flow.component.badge.BadgeVariant;
import com.vaadin.flow.data.renderer.ComponentRenderer;

import java.util.function.Function;

public final class BadgeUtil {

    private BadgeUtil() {}

    /**
     * Semantic badge styles used across the application.
     */
    public enum BadgeStyle {
        /**
         * Carries no variants, so applyTo leaves the badge with its base theme. A null style also
         * falls back to this constant.
         */
        DEFAULT,
        SUCCESS(BadgeVariant.SUCCESS),
        WARNING(BadgeVariant.WARNING),
        ERROR(BadgeVariant.ERROR),
        CONTRAST(BadgeVariant.CONTRAST),
        PRIMARY(BadgeVariant.FILLED),
        SMALL(BadgeVariant.SMALL);

        private final BadgeVariant[] variants;
        
        BadgeStyle(BadgeVariant... variants) {
            this.variants = variants;
        }

        private void applyTo(Badge badge) {
            // Skipped when empty, so DEFAULT never adds any theme variant.
            if (variants.length > 0) {
                badge.addThemeVariants(variants);
            }
        }
    }

    /**
     * Creates a custom ComponentRenderer for a badge.
     *
     * @param enumExtractor  Function to extract the enum from the source item
     * @param labelProvider  Function to create the label text for the badge
     * @param variantProvider Function to determine the badge style variants
     * @param <SOURCE>       The source item type
     * @param <T>            The enum type
     * @return ComponentRenderer that renders Badges
     */
    public static <SOURCE, T extends Enum<T>> ComponentRenderer<Badge, SOURCE> createEnumBadge(
            Function<SOURCE, T> enumExtractor,
            Function<T, String> labelProvider,
            Function<T, BadgeStyle> variantProvider) {

        return new ComponentRenderer<>(source -> {
            T value = enumExtractor.apply(source);
            // A null enum gives an empty badge, so the label and style providers are never called
            // with null.
            if (value == null) return new Badge();

            Badge badge = new Badge(labelProvider.apply(value));
            BadgeStyle style = variantProvider.apply(value);
            (style != null ? style : BadgeStyle.DEFAULT).applyTo(badge);
            return badge;
        });
    }

    public static Badge createBadge(String text, BadgeStyle style) {
        return createBadge(text, style, new BadgeVariant[0]);
    }

    public static Badge createBadge(String text, BadgeStyle style, BadgeVariant... additionalVariants) {
        Badge badge = new Badge(text);
        (style != null ? style : BadgeStyle.DEFAULT).applyTo(badge);
        // These are added after the style's own variants, so one badge can combine them, e.g.
        // SUCCESS plus SMALL.
        if (additionalVariants.length > 0) {
            badge.addThemeVariants(additionalVariants);
        }
        return badge;
    }
}
