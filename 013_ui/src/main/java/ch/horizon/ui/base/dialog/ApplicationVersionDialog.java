/*
 * Shows application build and version details in a dialog by hosting a HorizonFooter inside a Div
 * content area. The two static factories build a compact entry variant and the public constructor
 * builds a full variant. The mode is fixed at construction and picks the footer, the width and the
 * title key. Text is set in the constructor and again on every locale change through
 * translateContent.
 */
package ch.horizon.ui.base.dialog;

import ch.horizon.core.common.model.AppIdentifier;
import ch.horizon.ui.base.component.HorizonFooter;
import ch.horizon.ui.version.ApplicationVersionInfo;

import com.vaadin.flow.component.html.Div;

/**
 * Read-only dialog showing build and technical version metadata through a {@link HorizonFooter}.
 */
public class ApplicationVersionDialog extends WorkbenchDialog {

	/**
	 * Gives the same result as forVersionInfo: both create the compact entry variant.
	 */
	public static ApplicationVersionDialog forEntry(ApplicationVersionInfo info, AppIdentifier appId) {
		return forVersionInfo(info, appId);
	}

	public static ApplicationVersionDialog forVersionInfo(ApplicationVersionInfo info, AppIdentifier appId) {
		return new ApplicationVersionDialog(info, appId, new Div(), true);
	}

	private final HorizonFooter footer;
	private final boolean entryOnly;

	public ApplicationVersionDialog(ApplicationVersionInfo info, AppIdentifier appId) {
		this(info, appId, new Div(), false);
	}

	private ApplicationVersionDialog(ApplicationVersionInfo info, AppIdentifier appId, Div detailsHost, boolean entryOnly) {
		super("", detailsHost);
		this.entryOnly = entryOnly;
		addClassName("application-version-dialog");
		if (entryOnly) {
			addClassName("application-version-dialog--entry");
			setWidth("min(26rem, calc(100vw - 2rem))");
		}
		detailsHost.addClassNames(
				"flow-workbench",
				"workbench-dialog__content",
				"application-version-dialog__content"
		);
		// Entry mode uses the footer's entry-details factory; the full mode passes its options to
		// the footer constructor explicitly.
		this.footer = entryOnly ? HorizonFooter.forEntryDetails(appId, info)
				: new HorizonFooter(appId, info, false, true, null);
		detailsHost.add(footer);
		translateContent();
	}

	@Override
	public String getI18nPrefix() {
		return I18N_PREFIX_GLOBAL + "application.version.";
	}

	@Override
	protected void onLocaleChanged() {
		super.onLocaleChanged();
		translateContent();
	}

	private void translateContent() {
		setHeaderTitle(entryOnly ? this.i18n("version-info").prefix("global.footer.").get() : this.i18n("title").get());
		// footer is still null if this runs before the constructor has assigned it.
		if (footer != null) {
			footer.translate();
		}
	}
}
