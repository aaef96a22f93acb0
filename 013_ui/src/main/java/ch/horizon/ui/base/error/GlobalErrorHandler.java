/*
 * Handles uncaught Vaadin errors by searching the throwable's cause chain for known exception
 * types and showing a matching translated error notification in the current UI. The checks run in
 * a fixed order, so the first type in that order found anywhere in the chain decides the message.
 * Access denials, optimistic locking conflicts and constraint violations are logged as operational
 * warnings. Demo write denials are not logged. Anything else is logged as an issue candidate
 * together with the throwable.
 */
package ch.horizon.ui.base.error;

import ch.horizon.core.data.base.exception.DemoWriteDeniedException;
import ch.horizon.core.logging.IssueCandidateEventCode;
import ch.horizon.core.logging.StructuredLogEvent;
import ch.horizon.ui.util.I18nBuilder;
import ch.horizon.ui.util.NotificationUtil;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.server.Command;
import com.vaadin.flow.server.ErrorEvent;
import com.vaadin.flow.server.ErrorHandler;

import jakarta.validation.ConstraintViolationException;

import java.io.Serializable;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.orm.ObjectOptimisticLockingFailureException;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Component;

@Component
public class GlobalErrorHandler implements ErrorHandler {

    private static final Logger LOG = LoggerFactory.getLogger(GlobalErrorHandler.class);
    private static final String I18N_PREFIX = "error.global.";

    @Override
    public void error(ErrorEvent event) {
        Throwable t = event.getThrowable();
        // This is checked first, so a demo write denial wins even when an access denial appears
        // before or after it in the chain.
        if (findCause(t, DemoWriteDeniedException.class).isPresent()) {
            showErrorNotification("demo_read_only");
        } else if (findCause(t, AccessDeniedException.class).isPresent()) {
            showErrorNotification("access_denied");
            StructuredLogEvent.operational("VAADIN_ACCESS_DENIED", "vaadin")
                    .logWarn(LOG, "Expected Vaadin access denial");
        } else if (findCause(t, ObjectOptimisticLockingFailureException.class).isPresent()) {
            showErrorNotification("optimistic_lock");
            StructuredLogEvent.operational("VAADIN_OPTIMISTIC_LOCK", "vaadin")
                    .logWarn(LOG, "Expected Vaadin optimistic locking conflict");
        } else if (findCause(t, ConstraintViolationException.class).isPresent()) {
            showErrorNotification("constraint_violation");
            StructuredLogEvent.operational("VAADIN_CONSTRAINT_VIOLATION", "vaadin")
                    .logWarn(LOG, "Expected Vaadin constraint violation");
        } else {
            showErrorNotification("unexpected");
            StructuredLogEvent.issueCandidate(IssueCandidateEventCode.UNHANDLED_VAADIN_EXCEPTION)
                    .logError(LOG, "Unhandled Vaadin exception", t);
        }
    }

    private void showErrorNotification(String translationKey) {
        // UI.getCurrent() is null outside a UI-bound thread; then no notification appears,
        // although the caller's logging still happens.
        Optional<UI> uiOptional = Optional.ofNullable(UI.getCurrent());
        // access runs the command under the session lock, and the intersection cast makes the
        // lambda Serializable.
        uiOptional.ifPresent(ui -> ui.access((Command & Serializable) () -> {
            // Combined with the prefix, the key "optimistic_lock" is looked up as
            // error.global.optimistic_lock.
            String message = new I18nBuilder(ui, I18N_PREFIX).key(translationKey).get();
            NotificationUtil.showError(message);
        }));
    }

    private <T extends Throwable> Optional<T> findCause(Throwable t, Class<T> type) {
        while (t != null) {
            if (type.isInstance(t)) {
                return Optional.of(type.cast(t));
            }
            // This stops the walk at a throwable that reports itself as its own cause, which would
            // otherwise loop forever.
            if (t.getCause() == t) {
                break;
            }
            t = t.getCause();
        }
        return Optional.empty();
    }
}
