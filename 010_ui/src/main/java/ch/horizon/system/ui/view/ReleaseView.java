/*
 * Shows releases to administrators in a workbench grid, with a ReleaseForm for editing and a card
 * layout for mobile. configureView builds the grid and form, passes both to initializeView, and
 * then fixes the column widths. Each row has two buttons, one for changelog entries and one for
 * user acknowledgements, and each tooltip shows a live count from a service. The buttons and the
 * mobile header menu both call navigateToRelation with the release id. That opens
 * ChangelogEntryReleaseRelationView or UserReleaseRelationView, filtered to that release.
 */
package ch.horizon.system.ui.view;

import ch.horizon.shell.layout.AdminLayout;
import ch.horizon.system.domain.ReleaseSearch;
import ch.horizon.system.model.Release;
import ch.horizon.system.service.ChangelogEntryService;
import ch.horizon.system.service.ReleaseAcknowledgementService;
import ch.horizon.system.service.ReleaseService;
import ch.horizon.system.ui.form.ReleaseForm;
import ch.horizon.ui.base.util.BadgeUtil;
import ch.horizon.ui.base.util.FormatUtil;
import ch.horizon.ui.base.workbench.FlowWorkbenchEntityView;
import ch.horizon.ui.base.workbench.mobile.MobileEntityCardDefinition;
import ch.horizon.ui.navigation.MenuEntry;
import ch.horizon.ui.navigation.NavigationService;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.contextmenu.ContextMenu;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.grid.ColumnTextAlign;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.util.Optional;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@Route(value = "releases", layout = AdminLayout.class)
@RolesAllowed("ADMIN")
@MenuEntry(
        icon = VaadinIcon.LIST,
        titleKey = "admin.layout.menu.releases",
        parentTitleKey = "admin.layout.menu.versions",
        order = 10,
        featureKey = "SYSTEM"
)
public class ReleaseView
        extends FlowWorkbenchEntityView<Release, Release, ReleaseSearch, ReleaseService> {

    /**
     * Counts the changelog entries of each rendered row for the changelog button tooltip.
     */
    private final ChangelogEntryService changelogEntryService;
    /**
     * Counts the acknowledgements of each rendered row for the user-release button tooltip.
     */
    private final ReleaseAcknowledgementService acknowledgementService;

    public ReleaseView(ReleaseService service,
                       NavigationService navigationService,
                       ChangelogEntryService changelogEntryService,
                       ReleaseAcknowledgementService acknowledgementService) {
        // Java requires the super call first, so both fields are assigned afterwards. initialize()
        // runs last so the column renderers can use the services.
        super(Release.class, ReleaseSearch.class, service, navigationService, "release");
        this.changelogEntryService = changelogEntryService;
        this.acknowledgementService = acknowledgementService;
        initialize();
    }

    @Override
    protected void configureView() {
        Grid<Release> grid = createGrid();
        grid.addClassName("release-workbench-main-grid");
        ReleaseForm form = createForm();
        initializeView(grid, form);
        // Looks up columns by the keys set in createGrid. If a key is renamed in only one place,
        // getColumnByKey returns null and this call throws.
        configureGridWidths(grid);
    }

    private Grid<Release> createGrid() {
        Grid<Release> grid = new Grid<>(Release.class);
        // Removes the columns that Grid(Class) creates from bean properties, so only the columns
        // added below are shown.
        grid.removeAllColumns();

        // Shows the date as locale-formatted text but sorts on the "releaseDate" property rather
        // than on the displayed string.
        grid.addColumn(release ->
                        FormatUtil.formatDate(release.getReleaseDate(), getLocale()))
                .setKey("releaseDate")
                .setSortProperty("releaseDate")
                .setSortable(true);
        grid.addColumn(Release::getReleaseVersion)
                .setKey("releaseVersion")
                .setSortable(true);
        grid.addColumn(Release::getTitle)
                .setKey("title")
                .setSortable(true);
        // Builds the badge text from the key "releasestatus." plus the lower-case enum name, for
        // example PUBLISHED becomes "releasestatus.published". The switch has no default, so a new
        // status constant needs its own case here.
        grid.addColumn(BadgeUtil.createEnumBadge(
                        Release::getStatus,
                        status -> i18n(status.name().toLowerCase()).prefix("releasestatus.").get(),
                        status -> switch (status) {
                            case PUBLISHED -> BadgeUtil.BadgeStyle.SUCCESS;
                            case DRAFT -> BadgeUtil.BadgeStyle.CONTRAST;
                            case ARCHIVED -> BadgeUtil.BadgeStyle.ERROR;
                        }
                ))
                .setKey("status")
                .setSortable(true);
        // Runs one count query for every row rendered, which costs one service call per visible
        // release. The tooltip is the label followed by the count in parentheses, for example
        // "<label> (3)". Frozen-to-end keeps the column visible at the right edge when the grid
        // scrolls sideways.
        grid.addComponentColumn(release -> {
            long count = changelogEntryService.countChangelogEntries(release);
            Button btn = new Button(VaadinIcon.FILE_TEXT.create());
            btn.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
            btn.setTooltipText(i18n("button.changelog").prefix("release.form.").get() + " (" + count + ")");
            btn.addClickListener(e -> navigateToChangelog(release));
            return btn;
        })
                .setKey("changelog")
                .setHeader(VaadinIcon.FILE_TEXT.create())
                .setTextAlign(ColumnTextAlign.CENTER)
                .setFlexGrow(0)
                .setWidth("100px")
                .setFrozenToEnd(true);

        // Works like the changelog column, but counts acknowledgements and opens the user-release
        // relation view.
        grid.addComponentColumn(release -> {
            long count = acknowledgementService.countAcknowledgements(release);
            Button btn = new Button(VaadinIcon.USERS.create());
            btn.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
            btn.setTooltipText(i18n("button.userRelease").prefix("release.form.").get() + " (" + count + ")");
            btn.addClickListener(e -> navigateToUserRelease(release));
            return btn;
        })
                .setKey("userRelease")
                .setHeader(VaadinIcon.USERS.create())
                .setTextAlign(ColumnTextAlign.CENTER)
                .setFlexGrow(0)
                .setWidth("100px")
                .setFrozenToEnd(true);

        return grid;
    }

    @Override
    protected Optional<MobileEntityCardDefinition<Release>> getMobileCardDefinition() {
        // The card title comes from getLabel. Unlike the grid badge, the status field falls back
        // to an empty string when the status is null. The sort options reuse the grid column keys,
        // so sorting works the same way on both layouts.
        return Optional.of(MobileEntityCardDefinition.<Release>builder(Release::getLabel)
                .addTextField(() -> i18n("releaseDate").get(), release -> FormatUtil.formatDate(release.getReleaseDate(), getLocale()))
                .addTextField(() -> i18n("status").get(), release ->
                        release.getStatus() != null ? i18n(release.getStatus().name().toLowerCase()).prefix("releasestatus.").get() : "")
                .addFullWidthTextField(() -> i18n("title").get(), Release::getTitle)
                .withHeaderAction(this::createReleaseActionMenu)
                .addSortOption("releaseDate", () -> i18n("releaseDate").get())
                .addSortOption("releaseVersion", () -> i18n("releaseVersion").get())
                .addSortOption("title", () -> i18n("title").get())
                .addSortOption("status", () -> i18n("status").get())
                .fillAvailableHeight()
                .build());
    }

    /**
     * Builds the ellipsis header button for a mobile card. The same label serves as tooltip and
     * aria label, so screen readers announce the button.
     */
    private Button createReleaseActionMenu(Release release) {
        String actionsLabel = i18n("button.actions").prefix("global.").get();
        Button button = new Button(VaadinIcon.ELLIPSIS_V.create());
        button.addThemeVariants(ButtonVariant.LUMO_TERTIARY, ButtonVariant.LUMO_ICON);
        button.setTooltipText(actionsLabel);
        button.setAriaLabel(actionsLabel);
        createReleaseContextMenu(button, release);
        return button;
    }

    /**
     * The menu is attached to the button as its target. setOpenOnClick makes a normal click open
     * it, instead of only a right-click. It offers the same two destinations as the grid's button
     * columns.
     */
    private ContextMenu createReleaseContextMenu(Button button, Release release) {
        ContextMenu menu = new ContextMenu(button);
        menu.setOpenOnClick(true);
        menu.getElement().getThemeList().add("entity-form-action-menu");
        MenuItem changelogItem = menu.addItem(createReleaseActionItem(
                VaadinIcon.FILE_TEXT,
                i18n("button.changelog").prefix("release.form.").get()
        ), e -> navigateToChangelog(release));
        changelogItem.addClassName("entity-form-action-menu-item-root");
        MenuItem userReleaseItem = menu.addItem(createReleaseActionItem(
                VaadinIcon.USERS,
                i18n("button.userRelease").prefix("release.form.").get()
        ), e -> navigateToUserRelease(release));
        userReleaseItem.addClassName("entity-form-action-menu-item-root");
        return menu;
    }

    /**
     * Combines the icon and label into one centred row with no padding or spacing. Its look comes
     * from the CSS class names.
     */
    private HorizontalLayout createReleaseActionItem(VaadinIcon iconName, String label) {
        Icon icon = iconName.create();
        icon.addClassName("entity-form-action-menu-item-icon");
        Span span = new Span(label);
        span.addClassName("entity-form-action-menu-item-label");
        HorizontalLayout item = new HorizontalLayout(icon, span);
        item.addClassName("entity-form-action-menu-item");
        item.setPadding(false);
        item.setSpacing(false);
        item.setAlignItems(FlexComponent.Alignment.CENTER);
        return item;
    }

    /**
     * Uses fixed rem widths with auto width switched off. Only the title column has flex grow 1,
     * so it takes up any extra space. The 6.5rem widths here replace the 100px set in createGrid.
     */
    private void configureGridWidths(Grid<Release> grid) {
        grid.getColumnByKey("releaseDate").setAutoWidth(false).setWidth("10rem").setFlexGrow(0);
        grid.getColumnByKey("releaseVersion").setAutoWidth(false).setWidth("12rem").setFlexGrow(0);
        grid.getColumnByKey("title").setAutoWidth(false).setWidth("18rem").setFlexGrow(1);
        grid.getColumnByKey("status").setAutoWidth(false).setWidth("10rem").setFlexGrow(0);
        grid.getColumnByKey("changelog").setAutoWidth(false).setWidth("6.5rem").setFlexGrow(0);
        grid.getColumnByKey("userRelease").setAutoWidth(false).setWidth("6.5rem").setFlexGrow(0);
    }

    /**
     * Passes only the release id. UserReleaseRelationView, for example, feeds it to
     * fillSearchByIdRelation as the releaseId filter.
     */
    private void navigateToChangelog(Release release) {
        navigateToRelation(ChangelogEntryReleaseRelationView.class, release.getId());
    }

    private void navigateToUserRelease(Release release) {
        navigateToRelation(UserReleaseRelationView.class, release.getId());
    }

    private ReleaseForm createForm() {
        return new ReleaseForm();
    }
}
