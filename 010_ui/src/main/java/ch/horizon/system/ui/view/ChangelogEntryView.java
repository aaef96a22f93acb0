/*
 * Lists changelog entries in an admin workbench with type, description and release columns, plus a
 * release combo box in the toolbar that filters the list. The only filter state is the combo box
 * value: changing or clearing it reloads the list, and getSearchGrid turns the current selection
 * into a release id on the search. hasActiveWorkbenchFilters and clearAdditionalWorkbenchFilters
 * extend the base class filter handling with this combo box. Type labels come from
 * ChangelogTypeLabelResolver, as in the release relation view.
 */
package ch.horizon.system.ui.view;

import ch.horizon.shell.layout.AdminLayout;
import ch.horizon.system.domain.ChangelogEntrySearch;
import ch.horizon.system.domain.ReleaseSearch;
import ch.horizon.system.model.ChangelogEntry;
import ch.horizon.system.model.Release;
import ch.horizon.system.service.ChangelogEntryService;
import ch.horizon.system.service.ReleaseService;
import ch.horizon.system.ui.form.ChangelogEntryForm;
import ch.horizon.system.ui.util.ChangelogTypeLabelResolver;
import ch.horizon.ui.base.workbench.FlowWorkbenchEntityView;
import ch.horizon.ui.base.workbench.mobile.MobileEntityCardDefinition;
import ch.horizon.ui.navigation.MenuEntry;
import ch.horizon.ui.navigation.NavigationService;

import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.data.provider.CallbackDataProvider;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.SerializableSupplier;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.io.Serializable;
import java.util.Optional;

import org.springframework.context.annotation.Scope;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@Route(value = "changelog-entries", layout = AdminLayout.class)
@RolesAllowed("ADMIN")
@MenuEntry(icon = VaadinIcon.BOOK, titleKey = "admin.layout.menu.changelogEntries", parentTitleKey = "admin.layout.menu.versions", order = 20, featureKey = "SYSTEM")
public class ChangelogEntryView extends FlowWorkbenchEntityView<ChangelogEntry, ChangelogEntry, ChangelogEntrySearch, ChangelogEntryService> {

	private final ReleaseService releaseService;
	/**
	 * The field initializer runs before the constructor body, so the combo box exists before
	 * initialize() is called.
	 */
	private final ComboBox<Release> releaseFilter = new ComboBox<>();

	public ChangelogEntryView(ChangelogEntryService service, NavigationService navigationService, ReleaseService releaseService) {
		super(ChangelogEntry.class, ChangelogEntrySearch.class, service, navigationService, "changelogentry");
		this.releaseService = releaseService;
		// releaseService is assigned before initialize(), so any hook reached from it, such as
		// configureView building the form, finds the service set.
		initialize();
	}

	protected void configureView() {
		Grid<ChangelogEntry> grid = createGrid();
		grid.addClassName("changelogentry-workbench-main-grid");
		ChangelogEntryForm form = new ChangelogEntryForm(releaseService);
		initializeView(grid, form);
		configureGridWidths(grid);
	}

	protected void addToolbarComponentsPrefix(FormLayout toolbar) {
		releaseFilter.setPlaceholder(i18n("filter.release.placeholder").get());
		releaseFilter.setPrefixComponent(VaadinIcon.FILTER.create());
		// Items load lazily, one page at a time: the query's page and page size become a
		// PageRequest over an empty ReleaseSearch, so every release can be offered.
		releaseFilter.setItems((CallbackDataProvider.FetchCallback<Release, String> & Serializable) query ->
				releaseService.findAllEntities(new ReleaseSearch(), PageRequest.of(query.getPage(), query.getPageSize())));
		releaseFilter.setItemLabelGenerator((ItemLabelGenerator<Release> & Serializable) Release::getReleaseVersion);
		releaseFilter.setClearButtonVisible(true);
		// Every value change, including clearing to null, calls updateList, which picks up the new
		// selection through getSearchGrid.
		dependsOn(releaseFilter, val -> updateList());
		toolbar.add(releaseFilter);
	}

	protected void clearAdditionalWorkbenchFilters() {
		// Clearing sets the value to null, which also fires the change listener registered above.
		releaseFilter.clear();
	}

	@Override
	protected boolean hasActiveWorkbenchFilters() {
		// A selected release alone counts as an active filter, even when the base class reports
		// none.
		return super.hasActiveWorkbenchFilters() || releaseFilter.getValue() != null;
	}

	@Override
	protected ChangelogEntrySearch getSearchGrid() {
		var search = super.getSearchGrid();
		search.setFetchAppIdentifiers(true);
		search.setFetchRelease(true);
		// For example, selecting the release with id 3 sets releaseId 3; with no selection, the
		// search covers all releases. The release is always fetched here because the release
		// column reads it.
		if (null != releaseFilter.getValue()) {
			search.setReleaseId(releaseFilter.getValue().getId());
		}
		return search;
	}

	/**
	 * Loading a single entry fetches app identifiers and the release, as in the grid search.
	 */
	@Override
	protected ChangelogEntrySearch getSearchById(Long id) {
		var search = super.getSearchById(id);
		search.setFetchAppIdentifiers(true);
		search.setFetchRelease(true);
		return search;
	}

	private Grid<ChangelogEntry> createGrid() {
		Grid<ChangelogEntry> grid = new Grid<>(ChangelogEntry.class);
		grid.removeAllColumns();
		grid.addColumn((ValueProvider<ChangelogEntry, String> & Serializable) this::formatType).setKey("type").setSortable(true);
		grid.addColumn((ValueProvider<ChangelogEntry, String> & Serializable) ChangelogEntry::getDescription).setKey("description").setSortable(true);
		// Entries without a release show an empty cell. Sorting uses the nested property
		// release.releaseVersion, not the column key, and the header is a fixed untranslated
		// string.
		grid.addColumn((ValueProvider<ChangelogEntry, String> & Serializable) entry ->
				entry.getRelease() != null ? entry.getRelease().getReleaseVersion() : ""
		).setKey("release").setHeader("Release").setSortProperty("release.releaseVersion").setSortable(true);
		return grid;
	}

	/**
	 * Unlike the relation view, the card adds a release field and a release sort option, both
	 * labelled with the literal "Release" like the grid header, while the other labels are
	 * translated.
	 */
	protected Optional<MobileEntityCardDefinition<ChangelogEntry>> getMobileCardDefinition() {
		return Optional.of(MobileEntityCardDefinition
				.builder((SerializableFunction<ChangelogEntry, String> & Serializable) ChangelogEntry::getLabel)
				.addTextField((SerializableSupplier<String> & Serializable) () -> i18n("type").get(),
						(SerializableFunction<ChangelogEntry, String> & Serializable) this::formatType)
				.addTextField((SerializableSupplier<String> & Serializable) () -> "Release",
						(SerializableFunction<ChangelogEntry, String> & Serializable) entry ->
								entry.getRelease() != null ? entry.getRelease().getReleaseVersion() : "")
				.addFullWidthTextField((SerializableSupplier<String> & Serializable) () -> i18n("description").get(),
						(SerializableFunction<ChangelogEntry, String> & Serializable) ChangelogEntry::getDescription)
				.addSortOption("type", (SerializableSupplier<String> & Serializable) () -> i18n("type").get())
				.addSortOption("release", (SerializableSupplier<String> & Serializable) () -> "Release")
				.addSortOption("description", (SerializableSupplier<String> & Serializable) () -> i18n("description").get())
				.fillAvailableHeight().build());
	}

	String formatType(ChangelogEntry entry) {
		return ChangelogTypeLabelResolver.localizedLabel(entry.getType(), key -> getSafeTranslation(key));
	}

	/**
	 * Only description flexes; type and release keep fixed widths of 10rem and 12rem.
	 */
	private void configureGridWidths(Grid<ChangelogEntry> grid) {
		grid.getColumnByKey("type").setAutoWidth(false).setWidth("10rem").setFlexGrow(0);
		grid.getColumnByKey("description").setAutoWidth(false).setWidth("24rem").setFlexGrow(1);
		grid.getColumnByKey("release").setAutoWidth(false).setWidth("12rem").setFlexGrow(0);
	}

}
