/*
 * Sends mail over SMTP through Spring's JavaMailSender, either as an HTML body rendered from a
 * template or as plain text. Each public send runs on the mailTaskExecutor pool and goes through
 * sendMimeMessage, which checks the recipient, subject and sender address, builds a UTF-8 MIME
 * message, adds any attachments and sends it. Success is logged as an operational event. A failure
 * is logged as an issue candidate and rethrown as EmailDispatchException, so the success event is
 * written only after sending returns normally.
 */
package ch.horizon.core.mail;

import ch.horizon.core.logging.IssueCandidateEventCode;
import ch.horizon.core.logging.StructuredLogEvent;
import ch.horizon.core.logging.StructuredLogField;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.mail.MailException;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

/**
 * Registered only when the property horizon.mail.provider equals smtp; with any other value, or
 * none, this implementation is absent.
 */
@Service("coreSmtpEmailService")
@ConditionalOnProperty(name = "horizon.mail.provider", havingValue = "smtp")
@RequiredArgsConstructor
public class SmtpEmailService implements EmailService {

    private static final Logger LOG = LoggerFactory.getLogger(SmtpEmailService.class);

    private final JavaMailSender mailSender;
    private final MailTemplateRenderer templateRenderer;

    /**
     * Sender address from horizon.mail.from; it passes the same header check as recipient and
     * subject before every send.
     */
    @Value("${horizon.mail.from}")
    private String fromAddress;

    @Async("mailTaskExecutor")
    @Override
    public void sendEmail(String to, String subject, String templateName, Map<String, Object> variables, Locale locale) {
        // This internal call reaches the six-argument overload directly rather than through the
        // Spring proxy, so it runs synchronously inside the task already started for this call.
        sendEmail(to, subject, templateName, variables, locale, Collections.emptyList());
    }

    @Async("mailTaskExecutor")
    @Override
    public void sendEmail(String to, String subject, String templateName, Map<String, Object> variables, Locale locale, List<EmailAttachment> attachments) {
        String htmlBody = templateRenderer.render(templateName, variables, locale);
        sendMimeMessage(to, subject, htmlBody, true, attachments);
        // A null attachment list is logged as zero attachments, matching how sendMimeMessage
        // treats null.
        int attachmentCount = attachments == null ? 0 : attachments.size();
        StructuredLogEvent.operational("SMTP_EMAIL_SENT", "mail")
                .with(StructuredLogField.MAIL_TYPE, "html")
                .with(StructuredLogField.TEMPLATE_KEY, templateName)
                .with(StructuredLogField.LOCALE, locale.toLanguageTag())
                .with(StructuredLogField.ATTACHMENT_COUNT, attachmentCount)
                .logInfo(LOG, "SMTP email sent");
    }

    @Async("mailTaskExecutor")
    @Override
    public void sendEmail(String to, String subject, String body) {
        sendMimeMessage(to, subject, body, false, Collections.emptyList());
        StructuredLogEvent.operational("SMTP_EMAIL_SENT", "mail")
                .with(StructuredLogField.MAIL_TYPE, "plain_text")
                .with(StructuredLogField.ATTACHMENT_COUNT, 0)
                .logInfo(LOG, "SMTP email sent");
    }

    private void sendMimeMessage(String to, String subject, String content, boolean isHtml, List<EmailAttachment> attachments) {
        EmailService.validateHeader(to);
        EmailService.validateHeader(subject);
        EmailService.validateHeader(fromAddress);
        try {
            MimeMessage message = mailSender.createMimeMessage();
            // Multipart mode is on only when there is at least one attachment, since
            // MimeMessageHelper refuses addAttachment on a non-multipart message; a body without
            // files stays single-part.
            MimeMessageHelper helper = new MimeMessageHelper(message, attachments != null && !attachments.isEmpty(), "UTF-8");
            helper.setFrom(fromAddress);
            helper.setTo(to);
            helper.setSubject(subject);
            helper.setText(content, isHtml);
            if (attachments != null) {
                for (EmailAttachment attachment : attachments) {
                    helper.addAttachment(
                            attachment.fileName(),
                            new ByteArrayResource(attachment.content()),
                            attachment.contentType()
                    );
                }
            }
            mailSender.send(message);
        } catch (MessagingException | MailException e) {
            StructuredLogEvent.issueCandidate(IssueCandidateEventCode.SMTP_DELIVERY_FAILED)
                    .with(StructuredLogField.MAIL_TYPE, isHtml ? "html" : "plain_text")
                    .with(StructuredLogField.ATTACHMENT_COUNT, attachments == null ? 0 : attachments.size())
                    .logError(LOG, "SMTP delivery failed", e);
            // The public methods are async and return void, so this exception does not reach the
            // original caller; it ends in Spring's handler for uncaught async exceptions.
            throw new EmailDispatchException("SMTP delivery failed", e);
        }
    }
}
