package ch.horizon.ui.overview;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.page.WebStorage;

import org.springframework.stereotype.Component;

/**
 * Browser-local preferences for the overview.
 *
 * <p>Reads and stores the selected topic in the browser's local storage.</p>
 */
@Component
public class FinavitaOverviewTopicPreferences {
    /**
     * Changing this key makes previously stored selections unreadable.
     */
    static final String STORAGE_KEY = "finavita.overview.topic.v1";

    /**
     * The value arrives later through the callback, not as a return value.
     */
    public void read(UI ui, WebStorage.Callback callback) {
        WebStorage.getItem(ui, WebStorage.Storage.LOCAL_STORAGE, STORAGE_KEY, callback);
    }

    public void store(UI ui, String topic) {
        WebStorage.setItem(ui, WebStorage.Storage.LOCAL_STORAGE, STORAGE_KEY, topic);
    }
}
