/*
 * Supplies a footer button that opens the changelog of the app's latest published release in a
 * view-only dialog. It reuses the dialog body built by the portal listener. When no published
 * release exists, no button is offered.
 */
package ch.horizon.system.ui.event;

import ch.horizon.shell.layout.UserFooterActionProvider;
import ch.horizon.system.model.Release;
import ch.horizon.system.service.ChangelogEntryService;
import ch.horizon.system.ui.dialog.ChangelogDialog;
import ch.horizon.ui.navigation.AppIdentity;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;

import java.util.Optional;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

/**
 * Sets this provider's position when providers are sorted by Spring order, with lower values
 * first.
 */
@Service
@Order(200)
public class ChangelogUserFooterActionProvider implements UserFooterActionProvider {

	private final ChangelogEntryService changelogEntryService;
	private final AppIdentity appIdentity;
	private final ChangelogPortalEventListener changelogPortalEventListener;

	public ChangelogUserFooterActionProvider(
			ChangelogEntryService changelogEntryService,
			AppIdentity appIdentity,
			ChangelogPortalEventListener changelogPortalEventListener) {
		this.changelogEntryService = changelogEntryService;
		this.appIdentity = appIdentity;
		this.changelogPortalEventListener = changelogPortalEventListener;
	}

	@Override
	public Optional<Component> createUserFooterAction() {
		// The release is fixed when the button is created, so a newer release published later is
		// not picked up until the action is created again.
		Optional<Release> latestRelease = changelogEntryService.getLatestPublishedRelease(appIdentity.getAppId());
		if (latestRelease.isEmpty()) {
			return Optional.empty();
		}

		Icon icon = VaadinIcon.BOOK.create();
		String label = translate("admin.layout.user.changelog");
		Button changelog = new Button(label, icon);
		changelog.setAriaLabel(label);
		changelog.setTooltipText(label);
		changelog.addThemeVariants(ButtonVariant.LUMO_TERTIARY_INLINE);
		changelog.addClassNames("user-footer-action", "user-footer-changelog-action", "cursor-pointer");
		// Entries are loaded on each click, so changes to the release's entries show without
		// rebuilding the button.
		changelog.addClickListener(event -> openChangelog(latestRelease.get()));
		return Optional.of(changelog);
	}

	private void openChangelog(Release release) {
		var entries = changelogEntryService.getChangelogEntries(release);
		Component content = changelogPortalEventListener.buildChangelogContent(release, entries);
		String title = translate(ChangelogPortalEventListener.DIALOG_TITLE_KEY);
		// Uses the constructor without a callback, so opening the changelog here never records an
		// acknowledgement.
		new ChangelogDialog(title, content).open();
	}

	/**
	 * Falls back to the raw key when there is no current UI.
	 */
	private String translate(String key, Object... params) {
		UI ui = UI.getCurrent();
		return ui != null ? ui.getTranslation(key, params) : key;
	}
}
