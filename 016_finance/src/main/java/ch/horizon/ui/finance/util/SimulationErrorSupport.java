/*
 * Turns an exception chain into a user message. The first BusinessValidationException found along
 * the cause chain is translated from its i18n key and parameters; otherwise the root cause and the
 * optional fallback decide.
 */
package ch.horizon.ui.finance.util;

import ch.horizon.core.data.base.exception.BusinessValidationException;
import ch.horizon.ui.util.I18nBuilder;

import com.vaadin.flow.component.Component;

public final class SimulationErrorSupport {

    private SimulationErrorSupport() {
    }

    public static String message(Component owner, Throwable throwable) {
        return message(owner, throwable, null);
    }

    public static String message(Component owner, Throwable throwable, String fallback) {
        Throwable current = throwable;
        while (current != null) {
            if (current instanceof BusinessValidationException validation) {
                return new I18nBuilder(owner, "")
                        .key(validation.getI18nKey())
                        .params(validation.getParams())
                        .get();
            }
            // Stops at the root cause, so current stays non-null whenever a throwable was given.
            if (current.getCause() == null) {
                break;
            }
            current = current.getCause();
        }

        // A null throwable gives the fallback. Otherwise the root cause's message, or its simple
        // class name, is used when there is no fallback or the root is an
        // IllegalArgumentException; else the fallback wins, e.g. a root IllegalStateException with
        // fallback "Failed" yields "Failed".
        return current == null
                ? fallback
                : fallback == null || current instanceof IllegalArgumentException
                ? current.getMessage() != null
                ? current.getMessage()
                : current.getClass().getSimpleName()
                : fallback;
    }
}
