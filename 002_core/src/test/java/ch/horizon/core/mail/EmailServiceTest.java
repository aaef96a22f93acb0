/*
 * Covers header injection and delivery failures for both mail services. A subject or sender
 * address containing a CR or LF must be refused before any template lookup or connection attempt.
 * An SMTP transport failure must surface as EmailDispatchException, with Spring's
 * MailSendException as its cause.
 */
package ch.horizon.core.mail;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.mail.MailSendException;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.test.util.ReflectionTestUtils;

class EmailServiceTest {

    @Test
    void headersWithCrOrLfAreRejectedBeforeRenderingOrSending() {
        // A null header passes the check; only line breaks are refused.
        assertDoesNotThrow(() -> EmailService.validateHeader(null));
        assertThrows(IllegalArgumentException.class, () -> EmailService.validateHeader("Hi\nBcc: x@y.ch"));
        assertThrows(IllegalArgumentException.class, () -> EmailService.validateHeader("Hi\rBcc: x@y.ch"));

        // The template does not exist: only the header check can fail first.
        ConsoleEmailService console = new ConsoleEmailService(MailTemplateRendererTest.renderer(false));
        assertThrows(IllegalArgumentException.class,
                () -> console.sendEmail("a@b.ch", "Hi\r\nBcc: x@y.ch", "absent", Map.of(), Locale.ENGLISH));

        // Here the line break sits in the configured sender address, written by reflection, rather
        // than in a caller argument.
        SmtpEmailService smtp = smtp(new JavaMailSenderImpl(), "from@b.ch\nBcc: x@y.ch");
        assertThrows(IllegalArgumentException.class, () -> smtp.sendEmail("a@b.ch", "Hi", "body"));
    }

    @Test
    void smtpDeliveryFailureBecomesEmailDispatchException() {
        JavaMailSenderImpl sender = new JavaMailSenderImpl();
        sender.setHost("127.0.0.1");
        // Port 1 on loopback is expected to refuse the connection, so the send fails without any
        // mail server.
        sender.setPort(1);

        EmailDispatchException failure = assertThrows(EmailDispatchException.class,
                () -> smtp(sender, "from@b.ch").sendEmail("a@b.ch", "Hi", "body"));
        assertTrue(failure.getCause() instanceof MailSendException);
    }

    /**
     * The service is built without Spring, so its private fromAddress field is written by
     * reflection.
     */
    private static SmtpEmailService smtp(JavaMailSenderImpl sender, String fromAddress) {
        SmtpEmailService service = new SmtpEmailService(sender, MailTemplateRendererTest.renderer(false));
        ReflectionTestUtils.setField(service, "fromAddress", fromAddress);
        return service;
    }
}
