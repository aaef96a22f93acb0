/*
 * Spring registers this listener with Vaadin. When the service starts, it adds a UI init listener,
 * so each new UI gets the same three loading indicator delays and has Vaadin's default indicator
 * theme turned off.
 */
package ch.horizon.ui.base.loading;

import com.vaadin.flow.component.page.LoadingIndicatorConfiguration;
import com.vaadin.flow.server.ServiceInitEvent;
import com.vaadin.flow.server.VaadinServiceInitListener;

import org.springframework.stereotype.Component;

@Component
public class NavigationLoadingIndicatorServiceInitListener implements VaadinServiceInitListener {

    /**
     * The delays are in milliseconds and grow from 0.3 s to 1.5 s to 5 s.
     */
    static final int FIRST_DELAY_MS = 300;
    static final int SECOND_DELAY_MS = 1500;
    static final int THIRD_DELAY_MS = 5000;

    @Override
    public void serviceInit(ServiceInitEvent event) {
        event.getSource().addUIInitListener(uiInitEvent -> configure(uiInitEvent.getUI()
                .getLoadingIndicatorConfiguration()));
    }

    static void configure(LoadingIndicatorConfiguration configuration) {
        configuration.setFirstDelay(FIRST_DELAY_MS);
        configuration.setSecondDelay(SECOND_DELAY_MS);
        configuration.setThirdDelay(THIRD_DELAY_MS);
        // With the default theme off, the indicator's look has to come from the application's own
        // styles.
        configuration.setApplyDefaultTheme(false);
    }
}
