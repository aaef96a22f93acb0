/*
 * Holds the build version, deployed revision, source commit hash and optional build time. The
 * compact constructor cleans every text value, so none is null, blank, multi-line or longer than
 * 128 characters. displayVersion and shortRevision turn these into a short label for display.
 */
package ch.horizon.ui.version;

import java.time.Instant;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public record ApplicationVersionInfo(String version, String revision, String sourceRevision,
                                     Optional<Instant> buildTime) {

    public static final String LOCAL_REVISION = "local";

    private static final int MAX_VALUE_LENGTH = 128;

    private static final int SHORT_REVISION_LENGTH = 12;

    /**
     * Matches a whole commit hash of 7 to 40 hex digits; "local" fails because 'l' and 'o' are not
     * hex.
     */
    private static final Pattern SOURCE_REVISION = Pattern.compile("[0-9a-fA-F]{7,40}");

    /**
     * Matches a revision ending in dash, five digits, dash, three alphanumerics; "svc-00012-abc"
     * captures "00012-abc".
     */
    private static final Pattern CLOUD_RUN_AUTO_REVISION = Pattern.compile(".*-([0-9]{5}-[a-z0-9]{3})$",
            Pattern.CASE_INSENSITIVE);

    /**
     * Null or blank strings become "local", and a null Optional becomes empty, so later methods
     * never check for null.
     */
    public ApplicationVersionInfo {
        version = normalize(version, LOCAL_REVISION);
        revision = normalize(revision, LOCAL_REVISION);
        sourceRevision = normalize(sourceRevision, LOCAL_REVISION);
        buildTime = Objects.requireNonNullElse(buildTime, Optional.empty());
    }

    /**
     * The source hash is derived from the revision, so "app-1a2b3c4d" yields "1a2b3c4d" and
     * "svc-00012-abc" yields "local".
     */
    public ApplicationVersionInfo(String version, String revision, Optional<Instant> buildTime) {
        this(version, revision, extractSourceRevision(revision), buildTime);
    }

    public static ApplicationVersionInfo local() {
        return new ApplicationVersionInfo(LOCAL_REVISION, LOCAL_REVISION, LOCAL_REVISION, Optional.empty());
    }

    /**
     * "1.4.0-SNAPSHOT" with revision "abcdef0123456789" shows "abcdef012345"; "1.4.0" shows
     * unchanged, as does any version when the revision is "local".
     */
    public String displayVersion() {
        if (isSnapshotVersion() && !isLocalRevision()) {
            return shortRevision();
        }
        return version;
    }

    /**
     * Tries in order a hex source hash, a hex suffix after the last dash, the five-digit pattern,
     * then the last 12 characters of the revision.
     */
    public String shortRevision() {
        if (isSourceRevision(sourceRevision)) {
            return shortenSourceRevision(sourceRevision);
        }

        final int separator = revision.lastIndexOf('-');
        // The second check excludes a trailing dash, so the suffix is never empty.
        if (separator >= 0 && separator < revision.length() - 1) {
            final String suffix = revision.substring(separator + 1);
            if (isSourceRevision(suffix)) {
                return shortenSourceRevision(suffix);
            }
        }

        final Matcher cloudRunRevision = CLOUD_RUN_AUTO_REVISION.matcher(revision);
        if (cloudRunRevision.matches()) {
            return cloudRunRevision.group(1);
        }

        return revision.length() > SHORT_REVISION_LENGTH ? revision.substring(revision.length() -
                SHORT_REVISION_LENGTH) : revision;
    }

    public boolean isLocalRevision() {
        return LOCAL_REVISION.equalsIgnoreCase(revision);
    }

    private boolean isSnapshotVersion() {
        // Locale.ROOT keeps the upper-casing independent of the default locale.
        return version.toUpperCase(java.util.Locale.ROOT).endsWith("-SNAPSHOT") || LOCAL_REVISION.equalsIgnoreCase(version);
    }

    static boolean isSourceRevision(String value) {
        return value != null && SOURCE_REVISION.matcher(value).matches();
    }

    private static String extractSourceRevision(String revision) {
        final String normalizedRevision = normalize(revision, LOCAL_REVISION);
        if (isSourceRevision(normalizedRevision)) {
            return normalizedRevision;
        }

        final int separator = normalizedRevision.lastIndexOf('-');
        if (separator >= 0 && separator < normalizedRevision.length() - 1) {
            final String suffix = normalizedRevision.substring(separator + 1);
            if (isSourceRevision(suffix)) {
                return suffix;
            }
        }

        return LOCAL_REVISION;
    }

    private static String shortenSourceRevision(String sourceRevision) {
        return sourceRevision.length() > SHORT_REVISION_LENGTH ? sourceRevision.substring(0, SHORT_REVISION_LENGTH) : sourceRevision;
    }

    private static String normalize(String value, String fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }

        // CR and LF are removed before trimming, then the result is cut to its first 128
        // characters.
        final String normalized = value.replace("\r", "").replace("\n", "").trim();
        return normalized.length() > MAX_VALUE_LENGTH ? normalized.substring(0, MAX_VALUE_LENGTH) : normalized;
    }
}
