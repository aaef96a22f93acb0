/*
 * Edits a changelog entry in the context of one release. It has the same fields as the plain entry
 * form, but the release is fixed by the relation rather than chosen. When the relation is set, the
 * release is written both into the entity and into the read-only combo box, so both show the same
 * release.
 */
package ch.horizon.system.ui.form;

import ch.horizon.core.common.model.AppIdentifier;
import ch.horizon.system.model.ChangelogEntry;
import ch.horizon.system.model.ChangelogType;
import ch.horizon.system.model.Release;
import ch.horizon.system.service.ReleaseService;
import ch.horizon.ui.base.workbench.FlowWorkbenchEntityRelationForm;

import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.combobox.MultiSelectComboBox;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.data.binder.Binder;

public class ChangelogEntryReleaseRelationForm extends FlowWorkbenchEntityRelationForm<ChangelogEntry, Release> {

	private final ReleaseService releaseService;

	TextArea description;
	ComboBox<ChangelogType> type;
	MultiSelectComboBox<AppIdentifier> appIdentifiers;
	ComboBox<Release> release;

	private Div sectionEntry;
	private Div sectionScope;

	public ChangelogEntryReleaseRelationForm(ReleaseService releaseService) {
		super(ChangelogEntry.class, "changelogentryreleaserelation");
		this.releaseService = releaseService;
		// configureForm reads releaseService, so the assignment above must stay ahead of this
		// call.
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
		release.setItems(releaseService.findAll());
		release.setItemLabelGenerator(item -> item.getLabel());
		release.setWidthFull();
		// The release is fixed by the relation and set in afterSetEntityRelation
		release.setReadOnly(true);

		configureWorkbenchLayout();

		sectionEntry = createSectionLead("section.entry");
		sectionScope = createSectionLead("section.scope");
		// Section leads precede their fields. The release stays in the scope section even though
		// it cannot be edited there.
		initializeForm(sectionEntry, description, type,
				sectionScope, appIdentifiers, release);
		configureVisualStructure();
	}

	@Override
	protected void translateForm(Binder<ChangelogEntry> binder) {
		// The base translation runs first, and the field and section labels below are then set
		// from this form's i18n keys.
		super.translateForm(binder);

		description.setLabel(i18n("description.label").get());
		type.setLabel(i18n("type.label").get());
		appIdentifiers.setLabel(i18n("appidentifiers.label").get());
		release.setLabel(i18n("release.label").get());
		translateSectionLead(sectionEntry, "section.entry");
		translateSectionLead(sectionScope, "section.scope");
	}

	@Override
	protected void afterSetEntityRelation(Release entityRelation) {
		ChangelogEntry entry = getEntity();
		// With no entity loaded, nothing is set on an entity or in the box. The relation's release
		// is not kept for an entity that is set later.
		if (entry != null) {
			entry.setRelease(entityRelation);
			release.setValue(entityRelation);
		}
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
