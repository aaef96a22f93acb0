/*
 * Shows changelog entries as a workbench relation view tied to one release. The constructor hands
 * the entity classes, services and route key to the base class, then builds a two-column grid and
 * a form and registers them with initializeRelationView. Overridden search hooks narrow results to
 * a release id and ask for extra fetched data. Type cells go through ChangelogTypeLabelResolver,
 * so the grid and the mobile cards show the same localized label.
 */
package ch.horizon.system.ui.view;

import ch.horizon.shell.layout.AdminLayout;
import ch.horizon.system.domain.ChangelogEntrySearch;
import ch.horizon.system.domain.ReleaseSearch;
import ch.horizon.system.model.ChangelogEntry;
import ch.horizon.system.model.Release;
import ch.horizon.system.service.ChangelogEntryService;
import ch.horizon.system.service.ReleaseService;
import ch.horizon.system.ui.form.ChangelogEntryReleaseRelationForm;
import ch.horizon.system.ui.util.ChangelogTypeLabelResolver;
import ch.horizon.ui.base.workbench.FlowWorkbenchEntityRelationView;
import ch.horizon.ui.base.workbench.mobile.MobileEntityCardDefinition;
import ch.horizon.ui.navigation.NavigationService;

import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.SerializableSupplier;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.io.Serializable;
import java.util.Optional;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@Route(value = "changelogentryreleaserelation", layout = AdminLayout.class)
@RolesAllowed("ADMIN")
public class ChangelogEntryReleaseRelationView
		extends
		FlowWorkbenchEntityRelationView<ChangelogEntry, ChangelogEntrySearch, ChangelogEntryService, Release, ReleaseSearch, ReleaseService> {

	private final ReleaseService releaseService;

	public ChangelogEntryReleaseRelationView(ChangelogEntryService changelogEntryService,
			ReleaseService releaseService,
			NavigationService navigationService) {
		super(ChangelogEntry.class, ChangelogEntrySearch.class, changelogEntryService,
				ReleaseSearch.class, releaseService,
				navigationService, "changelogentryreleaserelation");
		// Must be assigned before createForm runs two lines later, because createForm reads this
		// field.
		this.releaseService = releaseService;

		Grid<ChangelogEntry> grid = createGrid();
		grid.addClassName("changelogentryreleaserelation-workbench-main-grid");
		ChangelogEntryReleaseRelationForm form = createForm();
		initializeRelationView(grid, form);
		// Widths are looked up by column key, so the keys set in createGrid must stay in step with
		// configureGridWidths.
		configureGridWidths(grid);
	}

	protected Class<?> getViewRelationClass() {
		return ReleaseView.class;
	}

	public String getI18nPrefix() {
		return "changelogentryreleaserelation.view.";
	}

	/**
	 * The relation id is a release id; for example, opening release 7 limits the search to entries
	 * whose release id is 7.
	 */
	@Override
	protected void fillSearchByIdRelation(ChangelogEntrySearch search, long id) {
		search.setReleaseId(id);
	}

	/**
	 * Grid searches fetch app identifiers but not the release, since neither grid column shows it.
	 */
	@Override
	protected ChangelogEntrySearch getSearchGrid() {
		var search = super.getSearchGrid();
		search.setFetchAppIdentifiers(true);
		return search;
	}

	/**
	 * Loading a single entry fetches both the app identifiers and the related release.
	 */
	@Override
	protected ChangelogEntrySearch getSearchById(Long id) {
		var search = super.getSearchById(id);
		search.setFetchAppIdentifiers(true);
		search.setFetchRelease(true);
		return search;
	}

	/**
	 * removeAllColumns drops the columns Grid derives from the bean class, leaving only type and
	 * description, whose keys are reused by configureGridWidths and the mobile sort options.
	 */
	private Grid<ChangelogEntry> createGrid() {
		Grid<ChangelogEntry> grid = new Grid<>(ChangelogEntry.class);
		grid.removeAllColumns();
		// The intersection cast makes the method reference Serializable, because Vaadin may
		// serialize component state with the session.
		grid.addColumn((ValueProvider<ChangelogEntry, String> & Serializable) this::formatType).setKey("type").setSortable(true);
		grid.addColumn((ValueProvider<ChangelogEntry, String> & Serializable) ChangelogEntry::getDescription).setKey("description").setSortable(true);
		return grid;
	}

	/**
	 * The card uses the entry label as its title, then a type field and a full-width description.
	 * The i18n lookups sit in suppliers, so they run when the card reads them. The sort keys match
	 * the grid column keys.
	 */
	protected Optional<MobileEntityCardDefinition<ChangelogEntry>> getMobileCardDefinition() {
		return Optional.of(MobileEntityCardDefinition
				.builder((SerializableFunction<ChangelogEntry, String> & Serializable) ChangelogEntry::getLabel)
				.addTextField((SerializableSupplier<String> & Serializable) () -> i18n("type").get(),
						(SerializableFunction<ChangelogEntry, String> & Serializable) this::formatType)
				.addFullWidthTextField((SerializableSupplier<String> & Serializable) () -> i18n("description").get(),
						(SerializableFunction<ChangelogEntry, String> & Serializable) ChangelogEntry::getDescription)
				.addSortOption("type", (SerializableSupplier<String> & Serializable) () -> i18n("type").get())
				.addSortOption("description", (SerializableSupplier<String> & Serializable) () -> i18n("description").get())
				.fillAvailableHeight().build());
	}

	/**
	 * Shared by the grid column and the mobile card; an entry without a type shows an empty
	 * string.
	 */
	String formatType(ChangelogEntry entry) {
		return ChangelogTypeLabelResolver.localizedLabel(entry.getType(), key -> getSafeTranslation(key));
	}

	/**
	 * Type keeps a fixed 10rem width, while description starts at 24rem and takes the leftover
	 * space.
	 */
	private void configureGridWidths(Grid<ChangelogEntry> grid) {
		grid.getColumnByKey("type").setAutoWidth(false).setWidth("10rem").setFlexGrow(0);
		grid.getColumnByKey("description").setAutoWidth(false).setWidth("24rem").setFlexGrow(1);
	}

	private ChangelogEntryReleaseRelationForm createForm() {
		return new ChangelogEntryReleaseRelationForm(releaseService);
	}
}
