/*
 * Lists the acknowledgements of a single release, opened from ReleaseView with that release's id.
 * fillSearchByIdRelation narrows the search to that id, and getViewRelationClass points back to
 * ReleaseView. Acknowledgements carry only a user id. So fetchGridData looks up the e-mail
 * addresses for each loaded page in one batch and stores them in userEmailCache. The grid column
 * and the mobile card title both read that cache.
 */
package ch.horizon.system.ui.view;

import ch.horizon.shell.layout.AdminLayout;
import ch.horizon.system.domain.ReleaseAcknowledgementSearch;
import ch.horizon.system.domain.ReleaseSearch;
import ch.horizon.system.model.Release;
import ch.horizon.system.model.ReleaseAcknowledgement;
import ch.horizon.system.service.ReleaseAcknowledgementService;
import ch.horizon.system.service.ReleaseService;
import ch.horizon.ui.base.util.FormatUtil;
import ch.horizon.ui.base.workbench.FlowWorkbenchEntityRelationView;
import ch.horizon.ui.base.workbench.mobile.MobileEntityCardDefinition;
import ch.horizon.ui.navigation.NavigationService;
import ch.horizon.user.service.UserService;

import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.context.annotation.Scope;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@Route(value = "userreleaserelation", layout = AdminLayout.class)
@RolesAllowed("ADMIN")
public class UserReleaseRelationView
        extends FlowWorkbenchEntityRelationView<ReleaseAcknowledgement, ReleaseAcknowledgementSearch, ReleaseAcknowledgementService, Release, ReleaseSearch, ReleaseService> {

    private final UserService userService;
    /**
     * Maps user id to e-mail. Entries are only added, never removed, for the lifetime of this
     * prototype-scoped view instance.
     */
    private final Map<Long, String> userEmailCache = new HashMap<>();

    public UserReleaseRelationView(ReleaseAcknowledgementService service,
                                   ReleaseService releaseService,
                                   NavigationService navigationService,
                                   UserService userService) {
        super(ReleaseAcknowledgement.class, ReleaseAcknowledgementSearch.class, service,
                ReleaseSearch.class, releaseService, navigationService, "userreleaserelation");
        this.userService = userService;
        Grid<ReleaseAcknowledgement> grid = createGrid();
        grid.addClassName("userreleaserelation-workbench-main-grid");
        // Passes a null form, so this view has no edit form. Rows are removed through the delete
        // column added after the widths are set.
        initializeRelationView(grid, null);
        configureGridWidths(grid);
        addDeleteColumn(grid);
    }

    @Override
    protected Stream<ReleaseAcknowledgement> fetchGridData(PageRequest pageRequest) {
        // Collects the page into a list because it is read twice: once to gather user ids, then
        // returned as a new stream. A stream can be consumed only once.
        List<ReleaseAcknowledgement> page = super.fetchGridData(pageRequest).toList();
        // Load e-mail addresses only for users not yet cached
        Set<Long> userIdsToFetch = page.stream()
                .map(ReleaseAcknowledgement::getUserId)
                .filter(id -> !userEmailCache.containsKey(id))
                .collect(Collectors.toSet());
        // Skips the service call when the page is empty or every id is already cached. Ids with no
        // matching user are never cached, so they are requested again on each later page load.
        if (!userIdsToFetch.isEmpty()) {
            userService.findAllByIds(userIdsToFetch).forEach(u -> userEmailCache.put(u.getId(), u.getEmail()));
        }
        return page.stream();
    }

    @Override
    protected Class<?> getViewRelationClass() {
        return ReleaseView.class;
    }

    @Override
    public String getI18nPrefix() {
        return "userreleaserelation.view.";
    }

    @Override
    protected void fillSearchByIdRelation(ReleaseAcknowledgementSearch search, long id) {
        search.setReleaseId(id);
    }

    private Grid<ReleaseAcknowledgement> createGrid() {
        Grid<ReleaseAcknowledgement> grid = new Grid<>(ReleaseAcknowledgement.class);
        grid.removeAllColumns();
        // Shows the cached e-mail, or for example "Unknown (42)" when user 42 was not found. The
        // column is not sortable because its value comes from the cache, not from an entity
        // property.
        grid.addColumn(ack ->
                        userEmailCache.getOrDefault(ack.getUserId(), "Unknown (" + ack.getUserId() + ")"))
                .setKey("user")
                .setSortable(false);
        grid.addColumn(ack ->
                        FormatUtil.formatDateTime(ack.getAcknowledgedAt(), getLocale()))
                .setKey("acknowledgedAt")
                .setSortable(true);
        return grid;
    }

    @Override
    protected Optional<MobileEntityCardDefinition<ReleaseAcknowledgement>> getMobileCardDefinition() {
        return Optional.of(MobileEntityCardDefinition.<ReleaseAcknowledgement>builder(ack ->
                        userEmailCache.getOrDefault(ack.getUserId(), "Unknown (" + ack.getUserId() + ")"))
                .addFullWidthTextField(() -> i18n("acknowledgedAt").get(),
                        ack -> FormatUtil.formatDateTime(ack.getAcknowledgedAt(), getLocale()))
                .withHeaderAction(this::createDeleteActionMenu)
                .addSortOption("acknowledgedAt", () -> i18n("acknowledgedAt").get())
                .fillAvailableHeight()
                .build());
    }

    private void configureGridWidths(Grid<ReleaseAcknowledgement> grid) {
        // The user column is the only one that grows. The acknowledgement time keeps a fixed
        // 14rem.
        grid.getColumnByKey("user").setAutoWidth(false).setWidth("18rem").setFlexGrow(1);
        grid.getColumnByKey("acknowledgedAt").setAutoWidth(false).setWidth("14rem").setFlexGrow(0);
    }
}
