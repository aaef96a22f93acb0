/*
 * Edits a release: version, date, status, title and description, split into a release section and
 * a content section. The date picker works on a calendar date while the release stores a
 * date-time, so configureBinder binds it with a conversion in each direction.
 */
package ch.horizon.system.ui.form;

import ch.horizon.system.model.Release;
import ch.horizon.system.model.ReleaseStatus;
import ch.horizon.ui.base.workbench.FlowWorkbenchEntityForm;

import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.datepicker.DatePicker;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;

public class ReleaseForm extends FlowWorkbenchEntityForm<Release> {

	TextField releaseVersion;
	DatePicker releaseDate;
	ComboBox<ReleaseStatus> status;
	TextField title;
	TextArea description;

	private Div sectionRelease;
	private Div sectionContent;

	public ReleaseForm() {
		super(Release.class, "release");
		initialize();
	}

	@Override
	protected void configureForm() {
		releaseVersion = new TextField();
		releaseDate = new DatePicker();
		status = new ComboBox<>();
		// All status constants are offered, with no filtering by the current status.
		status.setItems(ReleaseStatus.values());
		title = new TextField();
		description = new TextArea();

		configureWorkbenchLayout();

		sectionRelease = createSectionLead("section.release");
		sectionContent = createSectionLead("section.content");
		// Each section lead comes before its fields, so the argument order sets the grouping.
		initializeForm(sectionRelease, releaseVersion, releaseDate, status,
				sectionContent, title, description);
		configureVisualStructure();
	}

	@Override
	protected void configureBinder(Binder<Release> binder) {
		// The base binder setup runs first, then the date field gets its own binding. A stored
		// time such as 14:30 is lost on saving, because the picked day is written back at
		// midnight. A null date stays null in both directions.
		super.configureBinder(binder);
		// The picker edits only the date part; the stored date-time is set to the start of that day
		binder.forField(releaseDate)
				.bind(
						release -> release.getReleaseDate() != null ? release.getReleaseDate().toLocalDate() : null,
						(release, date) -> release.setReleaseDate(date != null ? date.atStartOfDay() : null));
	}

	@Override
	protected void translateForm(Binder<Release> binder) {
		super.translateForm(binder);

		releaseVersion.setLabel(i18n("releaseVersion.label").get());
		releaseDate.setLabel(i18n("releaseDate.label").get());
		status.setLabel(i18n("status.label").get());
		title.setLabel(i18n("title.label").get());
		description.setLabel(i18n("description.label").get());
		translateSectionLead(sectionRelease, "section.release");
		translateSectionLead(sectionContent, "section.content");
	}

	private void configureVisualStructure() {
		configureSection(sectionRelease);
		configureSection(sectionContent);

		// Version and title get the primary field style, and the description gets the span2 class.
		addPrimaryFieldClass(releaseVersion);
		addFieldClass(releaseDate);
		addFieldClass(status);
		addPrimaryFieldClass(title);
		addFieldClass(description);
		addSpan2Class(description);
		configureWorkbenchActionBar();
	}
}
