/*
 * Handles mail sending when horizon.mail.provider is console or absent. It validates the headers,
 * renders templated mails, and logs one info event with metadata only. Recipient, subject, body
 * and rendered HTML are not logged.
 */
package ch.horizon.core.mail;

import ch.horizon.core.logging.StructuredLogEvent;
import ch.horizon.core.logging.StructuredLogField;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;

@Service("coreConsoleEmailService")
@ConditionalOnProperty(name = "horizon.mail.provider", havingValue = "console", matchIfMissing = true)
@RequiredArgsConstructor
public class ConsoleEmailService implements EmailService {

  private static final Logger LOG = LoggerFactory.getLogger(ConsoleEmailService.class);

  private final MailTemplateRenderer templateRenderer;

  @Override
  public void sendEmail(String to, String subject, String templateName, Map<String, Object> variables, Locale locale) {
    // Delegates with an empty attachment list so both templated overloads share one path.
    sendEmail(to, subject, templateName, variables, locale, Collections.emptyList());
  }

  @Override
  public void sendEmail(
      String to,
      String subject,
      String templateName,
      Map<String, Object> variables,
      Locale locale,
      List<EmailAttachment> attachments) {
    EmailService.validateHeader(to);
    EmailService.validateHeader(subject);

    // The rendered HTML is discarded, but render exceptions, including fallback failures,
    // propagate before anything is logged.
    templateRenderer.render(templateName, variables, locale);

    // A null attachment list counts as zero, and three attachments, for example, log
    // attachment_count 3.
    int attachmentCount = attachments == null ? 0 : attachments.size();
    StructuredLogEvent.operational("CONSOLE_EMAIL_RENDERED", "mail")
        .with(StructuredLogField.MAIL_TYPE, "html")
        .with(StructuredLogField.TEMPLATE_KEY, templateName)
        .with(StructuredLogField.LOCALE, locale.toLanguageTag())
        .with(StructuredLogField.ATTACHMENT_COUNT, attachmentCount)
        .logInfo(LOG, "Console email rendered");
  }

  @Override
  public void sendEmail(String to, String subject, String body) {
    EmailService.validateHeader(to);
    EmailService.validateHeader(subject);
    // Plain-text mails skip rendering and always report attachment_count 0.
    StructuredLogEvent.operational("CONSOLE_EMAIL_RENDERED", "mail")
        .with(StructuredLogField.MAIL_TYPE, "plain_text")
        .with(StructuredLogField.ATTACHMENT_COUNT, 0)
        .logInfo(LOG, "Console email rendered");
  }
}
