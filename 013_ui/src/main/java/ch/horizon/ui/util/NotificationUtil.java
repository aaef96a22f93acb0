/*
 * Shows a toast notification at the top center of the current Vaadin UI, styled by kind with a
 * Lumo theme variant. Success messages stay 3000 ms, while errors and warnings stay 5000 ms, so
 * failures remain readable longer. Each public method is a thin wrapper over one shared helper.
 */
package ch.horizon.ui.util;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.notification.NotificationVariant;

public class NotificationUtil {

    private static final int DEFAULT_DURATION_SUCCESS = 3000;
    private static final int DEFAULT_DURATION_ERROR = 5000;
    private static final int DEFAULT_DURATION_WARNING = 5000;
    private static final Notification.Position DEFAULT_POSITION = Notification.Position.TOP_CENTER;

    public static void showSuccess(String message) {
        show(message, NotificationVariant.LUMO_SUCCESS, DEFAULT_DURATION_SUCCESS);
    }

    public static void showError(String message) {
        show(message, NotificationVariant.LUMO_ERROR, DEFAULT_DURATION_ERROR);
    }

    public static void showWarning(String message) {
        show(message, NotificationVariant.LUMO_WARNING, DEFAULT_DURATION_WARNING);
    }

    private static void show(String message, NotificationVariant variant, int duration) {
        // With no current UI there is no page to attach the toast to, so nothing is shown and no
        // error is raised.
        if (UI.getCurrent() == null) {
            return;
        }
        final Notification notification = Notification.show(message, duration, DEFAULT_POSITION);
        notification.addThemeVariants(variant);
    }
}
