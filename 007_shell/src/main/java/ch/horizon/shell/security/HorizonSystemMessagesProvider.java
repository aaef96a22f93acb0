/*
 * Supplies Vaadin with localized session-expiry texts from the MessageSource and sends expired
 * sessions to the login page. The login URL carries the session-expired query parameter, so the
 * login page can recognise this redirect.
 */
package ch.horizon.shell.security;

import com.vaadin.flow.server.CustomizedSystemMessages;
import com.vaadin.flow.server.SystemMessages;
import com.vaadin.flow.server.SystemMessagesInfo;
import com.vaadin.flow.server.SystemMessagesProvider;

import java.util.Locale;

import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;

@Component
public class HorizonSystemMessagesProvider implements SystemMessagesProvider {

    public static final String SESSION_EXPIRED_QUERY_PARAMETER = "session-expired";

    private final MessageSource messageSource;

    public HorizonSystemMessagesProvider(MessageSource messageSource) {
        this.messageSource = messageSource;
    }

    @Override
    public SystemMessages getSystemMessages(SystemMessagesInfo systemMessagesInfo) {
        CustomizedSystemMessages messages = new CustomizedSystemMessages();
        Locale locale = systemMessagesInfo.getLocale();
        // German is used when Vaadin reports no locale, so the message lookups always get a
        // locale.
        if (locale == null) {
            locale = Locale.GERMAN;
        }
        messages.setSessionExpiredNotificationEnabled(true);
        messages.setSessionExpiredCaption(messageSource.getMessage("session.expired.caption", null, locale));
        messages.setSessionExpiredMessage(messageSource.getMessage("session.expired.message", null, locale));
        // The parameter has no value; for example the result is "/login?session-expired".
        messages.setSessionExpiredURL("/login?" + SESSION_EXPIRED_QUERY_PARAMETER);
        return messages;
    }
}
