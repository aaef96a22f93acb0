/*
 * Common base for dialogs that adds translation support and a hook, onLocaleChanged, which
 * subclasses override to refresh their text.
 */
package ch.horizon.ui.base.dialog;

import ch.horizon.ui.base.form.ReactiveSupport;
import ch.horizon.ui.base.util.SignalEffectSupport;
import ch.horizon.ui.base.util.UIContext;
import ch.horizon.ui.util.I18nSupport;
import ch.horizon.ui.util.NotificationUtil;

import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.notification.NotificationVariant;

public abstract class BaseDialog extends Dialog implements I18nSupport, ReactiveSupport {

	protected static final String I18N_PREFIX_GLOBAL = "global.";

	protected BaseDialog() {
		// From the first attach on, the callback reads the current locale and re-translates. The
		// value read is unused; the read ties the effect to locale changes.
		SignalEffectSupport.bindOnFirstAttach(this, () -> {
			UIContext.localeSignal().get();
			onLocaleChanged();
		});
	}

	protected void onLocaleChanged() {
	}

	@Override
	public abstract String getI18nPrefix();

	protected void showNotification(String message, NotificationVariant variant) {
		// Success and warning get their own notifications; any other variant, null included, shows
		// an error.
		if (variant == NotificationVariant.LUMO_SUCCESS) {
			NotificationUtil.showSuccess(message);
		} else if (variant == NotificationVariant.LUMO_WARNING) {
			NotificationUtil.showWarning(message);
		} else {
			NotificationUtil.showError(message);
		}
	}

}
