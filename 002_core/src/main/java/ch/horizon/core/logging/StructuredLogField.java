/*
 * Enumerates the keys allowed as custom structured log fields, each with the JSON key it is
 * written under and whether its text form is numeric. StructuredLogEvent takes its keys from
 * jsonName, while jsonValue turns a string into the value to log.
 */
package ch.horizon.core.logging;

public enum StructuredLogField {

  MAIL_TYPE("mail_type", false),
  TEMPLATE_KEY("template_key", false),
  LOCALE("locale", false),
  ATTACHMENT_COUNT("attachment_count", true),

  CSP_FORMAT("csp_format", false),
  CSP_CLASSIFICATION("csp_classification", false),
  CSP_DIRECTIVE("csp_directive", false),
  CSP_BLOCKED_URI("csp_blocked_uri", false),
  CSP_SOURCE("csp_source", false),
  CSP_DISPOSITION("csp_disposition", false),
  CSP_REPORT_TYPE("csp_report_type", false),
  CSP_PAYLOAD_SHAPE("csp_payload_shape", false),
  CSP_FIELD_PRESENCE("csp_field_presence", false),
  CSP_STATUS_CODE("csp_status_code", true),
  CSP_LINE_NUMBER("csp_line_number", true),
  CSP_COLUMN_NUMBER("csp_column_number", true),
  CSP_BODY_LENGTH("csp_body_length", true),

  APP("app", false),
  ENVIRONMENT("environment", false),
  JAVA_VERSION("java_version", false),
  JAVA_VM("java_vm", false),
  AVAILABLE_PROCESSOR_COUNT("available_processor_count", true),
  MAX_MEMORY_BYTES("max_memory_bytes", true),

  OPERATION("operation", false),
  RESULT("result", false),
  SLICE("slice", false),
  REASON("reason", false),
  FEATURE_KEY("feature_key", false),
  PROVIDER_OPERATION("provider_operation", false),
  PROVIDER_TYPE("provider_type", false),
  ITERATION_CLASS("iteration_class", false),
  SIMULATION_MODE("simulation_mode", false),
  PHASE("phase", false),
  REMAINING_COUNT("remaining_count", true),
  ENTRY_COUNT("entry_count", true),
  ENTITY_COUNT("entity_count", true),
  ENTITY_TYPE("entity_type", false),
  ACTION("action", false),
  VALIDATION_CATEGORY("validation_category", false),
  I18N_KEY("i18n_key", false);

  private final String jsonName;
  private final boolean numeric;

  StructuredLogField(String jsonName, boolean numeric) {
    this.jsonName = jsonName;
    this.numeric = numeric;
  }

  public String jsonName() {
    return jsonName;
  }

  /**
   * Non-numeric text goes through LogValueRedactor.redact, and numeric text is parsed as a long.
   * For example, "42" gives 42L, while "4.2", "" or null fail parsing and yield 0L.
   */
  Object jsonValue(String value) {
    if (!numeric) {
      return LogValueRedactor.redact(value);
    }
    try {
      // Numbers beyond the long range also throw NumberFormatException and so become 0L.
      return Long.parseLong(value);
    } catch (NumberFormatException exception) {
      return 0L;
    }
  }
}
