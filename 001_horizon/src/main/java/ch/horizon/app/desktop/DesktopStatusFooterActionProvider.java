/*
 * Adds a desktop button to the user footer when the desktop profile is active and
 * finavita.desktop.identity.enabled is true; clicking it opens DesktopStatusView. Order 50 sets
 * its position among other footer action providers.
 */
package ch.horizon.app.desktop;

import ch.horizon.shell.layout.UserFooterActionProvider;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.icon.VaadinIcon;

import java.io.Serializable;
import java.util.Optional;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Profile;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

@Service
@Profile("desktop")
@ConditionalOnProperty(name = "finavita.desktop.identity.enabled", havingValue = "true")
@Order(50)
public class DesktopStatusFooterActionProvider implements UserFooterActionProvider {

    @Override
    public Optional<Component> createUserFooterAction() {
        // Requires a current Vaadin UI; the captured ui is reused by the click listener for
        // navigation.
        UI ui = UI.getCurrent();
        Button button = new Button(ui.getTranslation("finavita.desktop.title"),
                VaadinIcon.DESKTOP.create());
        button.addThemeVariants(ButtonVariant.LUMO_TERTIARY_INLINE);
        button.addClassName("user-footer-action");
        // The intersection cast makes the lambda Serializable, so the listener can be serialized
        // along with the session.
        button.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event ->
                ui.navigate(DesktopStatusView.class));
        return Optional.of(button);
    }
}
