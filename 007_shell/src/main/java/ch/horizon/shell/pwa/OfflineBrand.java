/*
 * Holds the branding values that the offline page fetches as JSON.
 */
package ch.horizon.shell.pwa;

public record OfflineBrand(
        String appId,
        String title,
        String lightLogo,
        String darkLogo,
        String jarvisLogo,
        String tokens) {}
