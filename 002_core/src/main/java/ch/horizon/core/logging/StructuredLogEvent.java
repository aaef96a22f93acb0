/*
 * Builds immutable structured log events and writes them as SLF4J key-value pairs. An event starts
 * from issueCandidate or operational and gains fields through repeated with calls, each of which
 * returns a new instance. It ends in one of the log methods, which write the schema version, event
 * code, category and actionability before the custom fields. Issue-candidate events also carry an
 * error fingerprint on error logs, and their throwable-based errors are dropped when the same root
 * cause was logged recently.
 */
package ch.horizon.core.logging;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.time.Duration;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.spi.LoggingEventBuilder;

public final class StructuredLogEvent {

  static final String SCHEMA_VERSION_FIELD = "schema_version";
  static final String EVENT_CODE_FIELD = "event_code";
  static final String CATEGORY_FIELD = "category";
  static final String ACTIONABILITY_FIELD = "actionability";
  static final String ERROR_FINGERPRINT_FIELD = "error_fingerprint";
  static final String SCHEMA_VERSION = "1";
  static final String ISSUE_CANDIDATE = "issue_candidate";

  private static final String NOT_ACTIONABLE = "none";
  /**
   * Event codes are 1 to 64 characters starting with an uppercase letter, e.g.
   * APPLICATION_RUNTIME_READY, and categories are 1 to 32 lowercase characters, e.g. startup.
   */
  private static final Pattern EVENT_CODE = Pattern.compile("[A-Z][A-Z0-9_]{0,63}");
  private static final Pattern CATEGORY = Pattern.compile("[a-z][a-z0-9_]{0,31}");
  /**
   * Remembers root causes already logged as issue candidates. Weak keys make lookups
   * identity-based and let collected throwables drop out, with at most 10,000 entries and eviction
   * after ten idle minutes.
   */
  private static final Cache<Throwable, Boolean> LOGGED_ISSUE_THROWABLES =
      Caffeine.newBuilder().weakKeys().maximumSize(10_000).expireAfterAccess(Duration.ofMinutes(10)).build();

  private final String eventCode;
  private final String category;
  /**
   * Non-null only for events built by issueCandidate, and this one field switches actionability,
   * fingerprinting and deduplication.
   */
  private final IssueCandidateEventCode issueCandidateEventCode;
  private final Map<StructuredLogField, Object> fields;

  private StructuredLogEvent(
      String eventCode,
      String category,
      IssueCandidateEventCode issueCandidateEventCode,
      Map<StructuredLogField, Object> fields) {
    this.eventCode = eventCode;
    this.category = category;
    this.issueCandidateEventCode = issueCandidateEventCode;
    this.fields = fields;
  }

  public static StructuredLogEvent issueCandidate(IssueCandidateEventCode eventCode) {
    IssueCandidateEventCode candidate =
        Objects.requireNonNull(eventCode, "eventCode must not be null");
    // Issue-candidate codes skip the pattern checks because they come from the enum's name and
    // category.
    return new StructuredLogEvent(candidate.name(), candidate.category(), candidate, Map.of());
  }

  public static StructuredLogEvent operational(String eventCode, String category) {
    Objects.requireNonNull(eventCode, "eventCode must not be null");
    Objects.requireNonNull(category, "category must not be null");
    if (!EVENT_CODE.matcher(eventCode).matches()) {
      throw new IllegalArgumentException(
          "eventCode must use stable uppercase underscore notation");
    }
    if (!CATEGORY.matcher(category).matches()) {
      throw new IllegalArgumentException(
          "category must use stable lowercase underscore notation");
    }
    return new StructuredLogEvent(eventCode, category, null, Map.of());
  }

  /**
   * A null value leaves the field out by returning the same instance, and a field set twice keeps
   * the later value. Because every call copies, a base event can be shared and extended without
   * affecting other users.
   */
  public StructuredLogEvent with(StructuredLogField field, Object value) {
    Objects.requireNonNull(field, "field must not be null");
    if (value == null) {
      return this;
    }
    EnumMap<StructuredLogField, Object> updated = new EnumMap<>(StructuredLogField.class);
    updated.putAll(this.fields);
    updated.put(field, value);
    return new StructuredLogEvent(
        eventCode, category, issueCandidateEventCode, Map.copyOf(updated));
  }

  public void logInfo(Logger logger, String message) {
    addFields(logger.atInfo()).log(requireMessage(logger, message));
  }

  public void logWarn(Logger logger, String message) {
    addFields(logger.atWarn()).log(requireMessage(logger, message));
  }

  public void logError(Logger logger, String message, Throwable throwable) {
    requireMessage(logger, message);
    Objects.requireNonNull(throwable, "throwable must not be null");
    // Operational events never deduplicate. For issue candidates, the first error with a given
    // root cause is logged and later ones return silently.
    if (issueCandidateEventCode != null && alreadyLogged(throwable)) {
      return;
    }
    LoggingEventBuilder builder = addFields(logger.atError()).setCause(throwable);
    if (issueCandidateEventCode != null) {
      builder.addKeyValue(
          ERROR_FINGERPRINT_FIELD, ErrorFingerprint.create(issueCandidateEventCode, throwable));
    }
    builder.log(message);
  }

  /**
   * Issue candidates must use one of the fingerprinting overloads, so this variant rejects them
   * with IllegalStateException.
   */
  public void logError(Logger logger, String message) {
    requireMessage(logger, message);
    if (issueCandidateEventCode != null) {
      throw new IllegalStateException(
          "Issue-candidate errors require a throwable or stable fingerprint material");
    }
    addFields(logger.atError()).log(message);
  }

  public void logError(Logger logger, String message, String stableFingerprintMaterial) {
    requireMessage(logger, message);
    if (issueCandidateEventCode == null) {
      throw new IllegalStateException(
          "A stable fingerprint is only valid for issue-candidate events");
    }
    Objects.requireNonNull(stableFingerprintMaterial, "stableFingerprintMaterial must not be null");
    addFields(logger.atError())
        .addKeyValue(
            ERROR_FINGERPRINT_FIELD,
            ErrorFingerprint.create(issueCandidateEventCode, stableFingerprintMaterial))
        .log(message);
  }

  private LoggingEventBuilder addFields(LoggingEventBuilder builder) {
    LoggingEventBuilder structuredBuilder =
        builder
            .addKeyValue(SCHEMA_VERSION_FIELD, SCHEMA_VERSION)
            .addKeyValue(EVENT_CODE_FIELD, eventCode)
            .addKeyValue(CATEGORY_FIELD, category)
            .addKeyValue(
                ACTIONABILITY_FIELD,
                issueCandidateEventCode != null ? ISSUE_CANDIDATE : NOT_ACTIONABLE);
    // Custom fields follow the fixed keys, each written under its jsonName.
    fields.forEach((field, value) -> structuredBuilder.addKeyValue(field.jsonName(), value));
    return structuredBuilder;
  }

  private static String requireMessage(Logger logger, String message) {
    Objects.requireNonNull(logger, "logger must not be null");
    return Objects.requireNonNull(message, "message must not be null");
  }

  private static boolean alreadyLogged(Throwable throwable) {
    Throwable rootCause = throwable;
    // Walks to the deepest cause, stopping when the cause is null or a throwable names itself as
    // its own cause.
    while (rootCause.getCause() != null && rootCause.getCause() != rootCause) {
      rootCause = rootCause.getCause();
    }
    // putIfAbsent both records the root and reports any earlier entry, so checking and marking
    // happen in one atomic step on the cache map.
    return LOGGED_ISSUE_THROWABLES.asMap().putIfAbsent(rootCause, Boolean.TRUE) != null;
  }
}
