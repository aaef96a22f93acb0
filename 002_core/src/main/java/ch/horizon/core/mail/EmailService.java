package ch.horizon.core.mail;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public interface EmailService {

  /** Sends a templated email. */
  void sendEmail(
      String to, String subject, String templateName, Map<String, Object> variables, Locale locale);

  /** Sends a templated email with attachments. */
  void sendEmail(
      String to,
      String subject,
      String templateName,
      Map<String, Object> variables,
      Locale locale,
      List<EmailAttachment> attachments);

  /** Sends a simple plain-text email. */
  void sendEmail(String to, String subject, String body);

  /** Validates that email header fields do not contain CRLF characters (SMTP Header Injection protection). */
  static void validateHeader(String value) {
    // Null passes. CR and LF are checked separately, so a lone "\n" or "\r" is rejected too, e.g.
    // "Hi\nBcc: x".
    if (value != null && (value.contains("\r") || value.contains("\n"))) {
      throw new IllegalArgumentException(
          "Email header fields must not contain CRLF characters (Header Injection protection)");
    }
  }
}
