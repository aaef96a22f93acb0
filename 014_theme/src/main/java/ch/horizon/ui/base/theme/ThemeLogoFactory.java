/*
 * Builds a Div holding three Image children, one per theme variant, each marked with
 * theme-logo-light, theme-logo-dark or theme-logo-jarvis so CSS can show the matching one. Missing
 * or blank paths cascade: the dark path falls back to the light path, and the JARVIS path falls
 * back to the resolved dark path. The JARVIS image gets no source at creation. On first attach its
 * src is bound to the current UI's theme-preference signal.
 */
package ch.horizon.ui.base.theme;

import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.signals.function.SignalMapper;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Creates one logo container with separate light, dark, and JARVIS brand artwork.
 */
public final class ThemeLogoFactory {

    private ThemeLogoFactory() {
    }

    public static Div create(
            String lightLogoPath,
            String darkLogoPath,
            String jarvisLogoPath,
            String alternativeText,
            String imageClassName,
            String... containerClassNames
    ) {
        String resolvedDarkLogoPath = fallbackTo(darkLogoPath, lightLogoPath);
        // For example, a light path of "a.svg" with a blank dark path and a null JARVIS path gives
        // "a.svg" to all three images.
        String resolvedJarvisLogoPath = fallbackTo(jarvisLogoPath, resolvedDarkLogoPath);

        Image lightLogo = createImage(lightLogoPath, alternativeText, imageClassName, "theme-logo-light");
        Image darkLogo = createImage(resolvedDarkLogoPath, alternativeText, imageClassName, "theme-logo-dark");
        Image jarvisLogo = createDeferredJarvisImage(resolvedJarvisLogoPath, alternativeText, imageClassName);

        Div logo = new Div(lightLogo, darkLogo, jarvisLogo);
        logo.addClassName("theme-logo");
        logo.addClassNames(containerClassNames);
        return logo;
    }

    private static Image createImage(
            String logoPath,
            String alternativeText,
            String imageClassName,
            String themeClassName
    ) {
        Image logo = new Image(logoPath, alternativeText);
        logo.addClassNames(imageClassName, themeClassName);
        return logo;
    }

    private static Image createDeferredJarvisImage(
            String logoPath,
            String alternativeText,
            String imageClassName
    ) {
        Image logo = new Image();
        logo.setAlt(alternativeText);
        logo.addClassNames(imageClassName, "theme-logo-jarvis");

        // The flag lives in this listener's closure, so each image is bound at most once even when
        // it is detached and attached again.
        AtomicBoolean bindingInitialized = new AtomicBoolean();
        logo.addAttachListener((ComponentEventListener & Serializable) event -> {
            if (bindingInitialized.compareAndSet(false, true)) {
                // Binding waits for attach because themePreferenceSignal uses
                // UI.getCurrentOrThrow. Every preference other than JARVIS maps to null, so the
                // image carries a path only while JARVIS is selected.
                logo.getElement().bindAttribute(
                        "src",
                        ThemeContext.themePreferenceSignal().map(
                                (SignalMapper & Serializable) preference ->
                                        preference == ThemePreference.JARVIS ? logoPath : null
                        )
                );
            }
        });
        return logo;
    }

    private static String fallbackTo(String logoPath, String fallbackPath) {
        // A blank path counts as missing, just like null.
        return logoPath == null || logoPath.isBlank() ? fallbackPath : logoPath;
    }
}
