/*
 * Sets each new Vaadin UI's locale from the signed-in user's language and country. At service
 * start it registers a listener that runs on every UI init. Without an authenticated user the
 * locale is left as it is.
 */
package ch.horizon.shell.security;

import ch.horizon.security.domain.AuthenticatedUser;
import ch.horizon.ui.base.util.UIContext;

import com.vaadin.flow.server.ServiceInitEvent;
import com.vaadin.flow.server.UIInitListener;
import com.vaadin.flow.server.VaadinServiceInitListener;

import java.io.Serializable;
import java.util.Locale;

import org.springframework.stereotype.Component;

@Component
public class UserLocaleListener implements VaadinServiceInitListener {

    private final AuthenticatedUser authenticatedUser;

    public UserLocaleListener(AuthenticatedUser authenticatedUser) {
        this.authenticatedUser = authenticatedUser;
    }

    @Override
    public void serviceInit(ServiceInitEvent event) {
        // The intersection cast makes the lambda serializable, so the listener can be kept with
        // serialized UI state.
        event.getSource().addUIInitListener((UIInitListener & Serializable) uiEvent -> initLocale());
    }

    private void initLocale() {
        authenticatedUser.get().ifPresent(user -> {
            var language = user.getLanguage();
            var country = user.getCountry();

            Locale locale;
            // With a country, language "de" and country "CH" give the de_CH locale. Without one,
            // the language alone is parsed as a language tag.
            if (country != null && !country.isEmpty()) {
                locale = Locale.of(language, country);
            } else {
                locale = Locale.forLanguageTag(language);
            }
            UIContext.setLocale(locale);
        });
    }
}
