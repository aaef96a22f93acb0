/*
 * Edits a changelog entry: its description, change type, the apps it applies to and the release it
 * belongs to. These are laid out in an entry section and a scope section of a workbench form.
 * Fields are created in configureForm, labelled in translateForm and styled in
 * configureVisualStructure.
 */
package ch.horizon.system.ui.form;

import ch.horizon.core.common.model.AppIdentifier;
import ch.horizon.system.model.ChangelogEntry;
import ch.horizon.system.model.ChangelogType;
import ch.horizon.system.model.Release;
import ch.horizon.system.service.ReleaseService;
import ch.horizon.ui.base.workbench.FlowWorkbenchEntityForm;

import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.combobox.MultiSelectComboBox;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.data.binder.Binder;

public class ChangelogEntryForm extends FlowWorkbenchEntityForm<ChangelogEntry> {

	private final ReleaseService releaseService;

	TextArea description;
	ComboBox<ChangelogType> type;
	MultiSelectComboBox<AppIdentifier> appIdentifiers;
	ComboBox<Release> release;

	private Div sectionEntry;
	private Div sectionScope;

	public ChangelogEntryForm(ReleaseService releaseService) {
		super(ChangelogEntry.class, "changelogentry");
		this.releaseService = releaseService;
		// Keep the assignment above ahead of this call, because configureForm reads releaseService
		// to fill the release list.
		initialize();
	}

	@Override
	protected void configureForm() {
		description = new TextArea();
		description.setWidthFull();

		type = new ComboBox<>();
		type.setItems(ChangelogType.values());

		appIdentifiers = new MultiSelectComboBox<>();
		appIdentifiers.setItems(AppIdentifier.values());
		appIdentifiers.setWidthFull();

		release = new ComboBox<>();
		// Releases are loaded once when the form is configured. Releases created afterwards do not
		// appear in the list until it is configured again.
		release.setItems(releaseService.findAll());
		// Shows each release by its label rather than by toString.
		release.setItemLabelGenerator(item -> item.getLabel());
		release.setWidthFull();

		configureWorkbenchLayout();

		sectionEntry = createSectionLead("section.entry");
		sectionScope = createSectionLead("section.scope");
		// Each section lead comes before the fields it introduces, so the argument order sets the
		// visual grouping.
		initializeForm(sectionEntry, description, type,
				sectionScope, appIdentifiers, release);
		configureVisualStructure();
	}

	@Override
	protected void translateForm(Binder<ChangelogEntry> binder) {
		super.translateForm(binder);

		description.setLabel(i18n("description.label").get());
		type.setLabel(i18n("type.label").get());
		appIdentifiers.setLabel(i18n("appidentifiers.label").get());
		release.setLabel(i18n("release.label").get());
		translateSectionLead(sectionEntry, "section.entry");
		translateSectionLead(sectionScope, "section.scope");
	}

	private void configureVisualStructure() {
		configureSection(sectionEntry);
		configureSection(sectionScope);

		addPrimaryFieldClass(description);
		addSpan2Class(description);
		addFieldClass(type);
		addFieldClass(appIdentifiers);
		addSpan2Class(appIdentifiers);
		addFieldClass(release);
		configureWorkbenchActionBar();
	}
}
