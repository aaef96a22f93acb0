/*
 * Sets or checks socket timeouts on each JavaMailSenderImpl bean before Spring initializes it.
 * Missing connect, read and write timeouts default to 5000 milliseconds, while preset ones must
 * parse as positive ints or startup fails.
 */
package ch.horizon.core.mail;

import java.util.Properties;

import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.mail.javamail.JavaMailSenderImpl;

public class SmtpTimeoutBeanPostProcessor implements BeanPostProcessor {

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) {
        // Timeout wiring fails early only when Spring creates the SMTP sender.
        if (bean instanceof JavaMailSenderImpl sender) {
            // With no protocol set, the keys use smtp, e.g. mail.smtp.connectiontimeout.
            String protocol = sender.getProtocol() == null ? "smtp" : sender.getProtocol();
            Properties properties = sender.getSession().getProperties();

            for (String timeout : new String[]{"connectiontimeout", "timeout", "writetimeout"}) {
                String key = "mail." + protocol + "." + timeout;
                Object value = properties.get(key);
                if (value == null) {
                    properties.setProperty(key, "5000");
                } else {
                    validate(value);
                }
            }
        }
        return bean;
    }

    private static void validate(Object value) {
        try {
            // Text such as 0, -1, abc or a number beyond int range fails here and falls through to
            // the exception.
            if (Integer.parseInt(value.toString()) > 0) return;
        } catch (NumberFormatException ignored) {
            // Rejected below with a bounded message.
        }
        throw new IllegalArgumentException("SMTP timeouts must be finite positive integer values.");
    }
}
