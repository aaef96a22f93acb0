/*
 * Opens one acknowledgeable changelog dialog for each release the logged-in user has not yet
 * acknowledged, once the portal reports it is ready. It also builds the dialog body that the
 * footer action reuses. The release query runs outside the UI's access block, while entries and
 * dialog content are built inside it. A release is acknowledged only when its dialog's button is
 * pressed, so closing the dialog any other way records nothing.
 */
package ch.horizon.system.ui.event;

import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.shell.security.SecurityService;
import ch.horizon.system.model.ChangelogEntry;
import ch.horizon.system.model.ChangelogType;
import ch.horizon.system.model.Release;
import ch.horizon.system.service.ChangelogEntryService;
import ch.horizon.system.ui.dialog.ChangelogDialog;
import ch.horizon.ui.base.util.BadgeUtil;
import ch.horizon.ui.event.PortalReadyEvent;
import ch.horizon.ui.navigation.AppIdentity;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.accordion.Accordion;
import com.vaadin.flow.component.badge.Badge;
import com.vaadin.flow.component.badge.BadgeVariant;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Service
public class ChangelogPortalEventListener {

	/**
	 * Package-visible so the footer action uses the same title key.
	 */
	static final String DIALOG_TITLE_KEY = "system.changelog.dialog.title";

	private final ChangelogEntryService changelogEntryService;
	private final SecurityService securityService;
	private final AppIdentity appIdentity;

	public ChangelogPortalEventListener(
			ChangelogEntryService changelogEntryService,
			SecurityService securityService,
			AppIdentity appIdentity) {
		this.changelogEntryService = changelogEntryService;
		this.securityService = securityService;
		this.appIdentity = appIdentity;
	}

	@EventListener
	public void onPortalReady(PortalReadyEvent event) {
		// Demo sessions and anonymous visitors get no dialogs and trigger no lookups.
		if (DemoAccess.isDemo()) {
			return;
		}

		if (!securityService.isLoggedIn()) {
			return;
		}

		// Captured once and reused by every acknowledge callback below, so each release is
		// acknowledged for this user.
		Long userId = securityService.getUser().getId();
		List<Release> unacknowledged =
				changelogEntryService.getUnacknowledgedReleases(userId, appIdentity.getAppId());

		// access() runs the block with the UI's session locked, while the release query above
		// stays outside that block.
		event.getUi().access(() -> {
			// With several unacknowledged releases, several dialogs are opened in a row, each with
			// its own acknowledge callback. An empty list opens nothing.
			for (Release release : unacknowledged) {
				List<ChangelogEntry> entries = changelogEntryService.getChangelogEntries(release);
				Component content = buildChangelogContent(release, entries);
				String title = event.getUi().getTranslation(DIALOG_TITLE_KEY);
				new ChangelogDialog(title, content, () -> changelogEntryService.acknowledgeRelease(userId, release))
						.open();
			}
		});
	}

	/**
	 * Builds a hero with the release heading, then an accordion with one panel per change type
	 * that has entries, so types without entries get no panel. Panel order follows the HashMap
	 * that groupingBy produces, not the declaration order of the type constants.
	 */
	Component buildChangelogContent(Release release, List<ChangelogEntry> entries) {
		VerticalLayout content = new VerticalLayout();
		content.addClassNames("flow-workbench", "workbench-dialog__content", "changelog-dialog__content");
		content.setPadding(false);
		content.setSpacing(false);
		content.setWidthFull();

		content.add(createIntro(release));

		Map<ChangelogType, List<ChangelogEntry>> grouped = entries.stream()
				.collect(Collectors.groupingBy(ChangelogEntry::getType));

		Accordion accordion = new Accordion();
		accordion.addClassName("changelog-dialog__accordion");
		accordion.setWidthFull();

		grouped.forEach((type, typeEntries) -> {
			VerticalLayout typeContent = new VerticalLayout();
			typeContent.addClassName("changelog-dialog__entry-list");
			typeContent.setPadding(false);
			typeContent.setSpacing(false);

			for (ChangelogEntry entry : typeEntries) {
				Div item = new Div();
				// The lowercased constant name forms the modifier classes, so a type constant ABC
				// yields changelog-dialog__entry--abc and changelog-dialog__dot--abc.
				item.addClassNames("changelog-dialog__entry", "changelog-dialog__entry--" + type.name().toLowerCase());
				Span dot = new Span();
				dot.addClassNames("changelog-dialog__dot", "changelog-dialog__dot--" + type.name().toLowerCase());
				Span description = new Span(entry.getDescription());
				description.addClassName("changelog-dialog__entry-copy");
				item.add(dot, description);
				typeContent.add(item);
			}

			accordion.add(getTypeLabel(type), typeContent);
		});

		content.add(accordion);
		return content;
	}

	private Component createIntro(Release release) {
		// A null or blank title falls back to the version. For example, a release with a blank
		// title and version 2.1 shows 2.1 as the heading and again in the badge.
		H2 title = new H2(release.getTitle() != null && !release.getTitle().isBlank()
				? release.getTitle()
				: release.getReleaseVersion());
		title.addClassNames("flow-workbench-title", "changelog-dialog__release-title");

		Badge versionBadge = BadgeUtil.createBadge(release.getReleaseVersion(), BadgeUtil.BadgeStyle.PRIMARY, BadgeVariant.SMALL);
		versionBadge.addClassName("changelog-dialog__version-badge");
		Div heading = new Div(title, versionBadge);
		heading.addClassName("changelog-dialog__release-heading");

		VerticalLayout text = new VerticalLayout(heading);
		text.addClassName("flow-workbench-hero-text");
		text.setPadding(false);
		text.setSpacing(false);
		// Blank descriptions are skipped rather than rendered as an empty line.
		if (release.getDescription() != null && !release.getDescription().isBlank()) {
			Span description = new Span(release.getDescription());
			description.addClassName("flow-workbench-copy");
			text.add(description);
		}

		VerticalLayout hero = new VerticalLayout(text);
		hero.addClassNames("header", "flow-workbench-hero", "flow-entity-workbench-hero", "changelog-dialog__hero");
		hero.setPadding(false);
		hero.setSpacing(false);
		hero.setWidthFull();
		return hero;
	}

	private String getTypeLabel(ChangelogType type) {
		// Label keys are system.changelog.type. followed by the lowercased constant name.
		return translate("system.changelog.type." + type.name().toLowerCase());
	}

	/**
	 * Without a current UI, the raw key is returned instead of a translation. Inside the access()
	 * block above the current UI is set, so labels are translated there.
	 */
	private String translate(String key) {
		UI ui = UI.getCurrent();
		return ui != null ? ui.getTranslation(key) : key;
	}
}
