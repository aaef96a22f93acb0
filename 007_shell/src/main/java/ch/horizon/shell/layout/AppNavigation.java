/*
 * Builds the desktop side navigation from the menu entries and owns a mobile variant fed the same
 * entries; current-item highlighting, filtering and collapsing are applied to both. A routeless
 * entry with sub-entries becomes its own labelled section, while other entries are appended to an
 * unlabelled group that restarts after each section, so menu order is kept. Every created item is
 * recorded with its label, and route items also with their target view class; the recursive filter
 * and current-item passes read these maps. Expanding a top-level item collapses the other
 * top-level items, then calls the handler set by the owner.
 */
package ch.horizon.shell.layout;

import ch.horizon.ui.navigation.MenuEntryDto;
import ch.horizon.ui.util.I18nSupport;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.sidenav.SideNav;
import com.vaadin.flow.component.sidenav.SideNavItem;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.server.VaadinService;
import com.vaadin.flow.signals.local.ValueSignal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class AppNavigation extends Div implements I18nSupport {

    /**
     * Class names toggled by updateCurrentItems (current/current-parent) and by createNavItem
     * (folder/leaf) for styling.
     */
    private static final String CURRENT_CLASS = "app-nav-item-current";
    private static final String CURRENT_PARENT_CLASS = "app-nav-item-current-parent";
    private static final String FOLDER_CLASS = "app-nav-item-folder";
    private static final String LEAF_CLASS = "app-nav-item-leaf";

    /**
     * Groups in creation order; rootItems flattens their top-level items in that order.
     */
    private final List<SideNav> navigationGroups = new ArrayList<>();
    /**
     * Holds labels only for section groups, so filter can show a whole section when its heading
     * matches.
     */
    private final Map<SideNav, String> sectionLabels = new LinkedHashMap<>();
    private final MobileAppNavigation mobileNavigation;
    private final ValueSignal<Boolean> searching = new ValueSignal<>(false);

    /**
     * Kept so that clearing the filter can reapply highlighting and expansion for the last shown
     * view.
     */
    private Class<?> currentViewClass;

    /**
     * Only items built for a routed view appear here; updateCurrentItems treats a missing entry as
     * never current.
     */
    private final Map<SideNavItem, Class<? extends Component>> navigationTargets = new LinkedHashMap<>();
    /**
     * Needed because configureVisualLabel clears the native label, so the title cannot be read
     * back from the item.
     */
    private final Map<SideNavItem, String> itemLabels = new LinkedHashMap<>();
    /**
     * No-op default lets the expand callback run it before any handler is set.
     */
    private Runnable itemExpandedHandler = () -> {
    };

    public AppNavigation(List<MenuEntryDto> menuEntries) {
        addClassName("app-navigation");
        // The class is present exactly while the signal is true, i.e. while a non-blank filter
        // query is active.
        getElement().getClassList().bind("app-navigation-searching", searching);

        SideNav currentNavigationGroup = null;
        for (MenuEntryDto item : menuEntries) {
            // Section case: same route test as hasRoute, plus at least one child; a routeless
            // entry without children falls through and becomes a plain item.
            if (!hasRoute(item) && !item.getSubEntries().isEmpty()) {
                SideNav sectionNavigation = createNavigationGroup();
                sectionNavigation.addClassName("app-navigation-section");
                String sectionTitle = i18n(item.getTitleKey()).get();
                H2 sectionHeading = new H2(sectionTitle);
                sectionHeading.addClassName("app-navigation-section-title");
                // Placing the heading in the "label" slot makes it the SideNav's own label instead
                // of an item.
                sectionHeading.getElement().setAttribute("slot", "label");
                sectionNavigation.getElement().appendChild(sectionHeading.getElement());
                sectionLabels.put(sectionNavigation, sectionTitle);
                item.getSubEntries().forEach(child -> sectionNavigation.addItem(createNavItem(child)));
                // Reset so the next plain entry opens a new group after this section; e.g. entries
                // A, S (section), B yield groups [A], [S], [B].
                currentNavigationGroup = null;
                continue;
            }

            if (currentNavigationGroup == null) {
                currentNavigationGroup = createNavigationGroup();
            }
            currentNavigationGroup.addItem(createNavItem(item));
        }

        // Created after all groups, so it is added as the last child.
        mobileNavigation = new MobileAppNavigation(menuEntries);

        add(mobileNavigation);
    }

    private SideNav createNavigationGroup() {
        SideNav navigationGroup = new SideNav();
        navigationGroup.setWidthFull();
        navigationGroup.addClassName("app-navigation-list");
        // Registration and attachment happen together, so rootItems and the DOM order agree.
        navigationGroups.add(navigationGroup);
        add(navigationGroup);
        return navigationGroup;
    }

    private List<SideNavItem> rootItems() {
        return navigationGroups.stream()
                .flatMap(navigationGroup -> navigationGroup.getItems().stream())
                .toList();
    }

    private boolean hasRoute(MenuEntryDto item) {
        return item.getViewClass() != null && item.getViewClass().isAnnotationPresent(Route.class);
    }

    private SideNavItem createNavItem(MenuEntryDto itemData) {
        String title = i18n(itemData.getTitleKey()).get();
        SideNavItem navItem;
        Class<? extends Component> viewClass = itemData.getViewClass();
        // Only routed views get a target; other items act as folders or plain labels.
        if (viewClass != null && viewClass.isAnnotationPresent(Route.class)) {
            navItem = createRouteItem(title, viewClass);
            navigationTargets.put(navItem, viewClass);
        } else {
            navItem = new SideNavItem(title);
        }
        itemLabels.put(navItem, title);
        configureVisualLabel(navItem, title);

        if (itemData.getIcon() != null) {
            navItem.setPrefixComponent(itemData.getIcon().create());
        }

        for (MenuEntryDto child : itemData.getSubEntries()) {
            navItem.addItem(createNavItem(child));
        }
        navItem.addClassName(itemData.getSubEntries().isEmpty() ? LEAF_CLASS : FOLDER_CLASS);
        // The parent check limits the accordion to top-level items, whose parent is a SideNav;
        // expanding a nested item leaves its siblings alone, but the handler runs in both cases.
        NavigationAccordion.configure(
                navItem,
                () -> {
                    if (navItem.getParent().orElse(null) instanceof SideNav) {
                        NavigationAccordion.collapse(rootItems().stream()
                                .filter(sibling -> sibling != navItem)
                                .toList());
                    }
                    itemExpandedHandler.run();
                }
        );

        return navItem;
    }

    /**
     * Requires an active VaadinService and throws otherwise; only the missing-router case is
     * downgraded to an item without a path, any other IllegalStateException is rethrown.
     */
    static SideNavItem createRouteItem(String title, Class<? extends Component> viewClass) {
        if (VaadinService.getCurrent() == null) {
            throw new IllegalStateException("Cannot create route navigation item without current VaadinService");
        }
        try {
            return new SideNavItem(title, viewClass);
        } catch (IllegalStateException ex) {
            if (ex.getMessage() != null
                    && ex.getMessage().contains("Implicit router instance is not available")) {
                // Without a router the route URL cannot be resolved, so fall back to an item without a path.
                return new SideNavItem(title);
            }
            throw ex;
        }
    }

    /**
     * A null content clears all highlighting; the class is stored for later reuse by filter.
     */
    void updateCurrentItem(Component currentContent) {
        currentViewClass = currentContent == null ? null : currentContent.getClass();
        updateCurrentItems(rootItems(), currentViewClass);
        mobileNavigation.updateCurrentItem(currentContent);
    }

    /**
     * Queries are trimmed and lower-cased, so "  Use " and "use" behave alike. A section whose
     * label contains the query is filtered with an empty query, which shows all its items; e.g.
     * section "Users" and query "use" keeps every child visible. A group is hidden when none of
     * its items display.
     */
    void filter(String rawQuery) {
        String query = normalize(rawQuery);
        searching.set(!query.isEmpty());

        for (SideNav navigationGroup : navigationGroups) {
            boolean sectionMatches = sectionLabels.containsKey(navigationGroup)
                    && normalize(sectionLabels.get(navigationGroup)).contains(query);
            boolean isVisible = updateFilterState(navigationGroup.getItems(), sectionMatches ? "" : query);
            navigationGroup.setVisible(isVisible);
        }
        mobileNavigation.filter(rawQuery);

        // After clearing the query the item expansion is recomputed from the current view,
        // resetting folders opened while searching.
        if (query.isEmpty()) {
            updateCurrentItems(rootItems(), currentViewClass);
        }
    }

    List<String> getMobileFolderPath() {
        return mobileNavigation.getFolderPath();
    }

    void restoreMobileFolderPath(List<String> path) {
        mobileNavigation.restoreFolderPath(path);
    }

    /**
     * A mobile folder opening collapses all desktop top-level items before running the same
     * handler.
     */
    void setItemExpandedHandler(Runnable itemExpandedHandler) {
        this.itemExpandedHandler = Objects.requireNonNull(itemExpandedHandler);
        mobileNavigation.setFolderOpenedHandler(() -> {
            NavigationAccordion.collapse(rootItems());
            this.itemExpandedHandler.run();
        });
    }

    /**
     * An empty path returns the mobile navigation to its top level.
     */
    void collapseExpandedItems() {
        NavigationAccordion.collapse(rootItems());
        mobileNavigation.restoreFolderPath(List.of());
    }

    /**
     * The span is appended after any children already on the element; itemLabels keeps the title
     * for filtering.
     */
    private void configureVisualLabel(SideNavItem navItem, String title) {
        // Replace the native label with a styled span appended to the item element.
        navItem.setLabel(null);
        Span label = new Span(title);
        label.addClassName("app-nav-item-label");
        navItem.getElement().appendChild(label.getElement());
    }

    /**
     * Depth-first: children are evaluated first, and an item displays if it matches itself or any
     * descendant displays. The match class marks only direct matches under a non-empty query; e.g.
     * query "log" with parent "Settings" and child "Logs" shows both but marks only "Logs".
     */
    private boolean updateFilterState(List<SideNavItem> items, String query) {
        boolean hasVisibleItems = false;
        for (SideNavItem item : items) {
            boolean hasVisibleChildren = updateFilterState(item.getItems(), query);
            boolean directMatch = query.isEmpty() || normalize(itemLabels.get(item)).contains(query);
            boolean shouldDisplay = directMatch || hasVisibleChildren;
            item.getElement().getStyle().set("display", shouldDisplay ? "" : "none");
            item.getElement().getClassList().set("app-nav-item-filter-match", !query.isEmpty() && directMatch);
            hasVisibleItems = hasVisibleItems || shouldDisplay;
        }
        return hasVisibleItems;
    }

    /**
     * isAssignableFrom makes an item current also when the shown view is a subclass of its target.
     * Ancestors of a current item get the current-parent class and are expanded, and every other
     * folder is collapsed; the return value reports whether this subtree contains the current
     * item.
     */
    private boolean updateCurrentItems(List<SideNavItem> items, Class<?> currentClass) {
        boolean hasCurrentItem = false;
        for (SideNavItem item : items) {
            boolean hasCurrentChild = updateCurrentItems(item.getItems(), currentClass);
            Class<? extends Component> targetClass = navigationTargets.get(item);
            boolean isCurrent = currentClass != null
                    && targetClass != null
                    && targetClass.isAssignableFrom(currentClass);

            item.getElement().getClassList().set(CURRENT_CLASS, isCurrent);
            item.getElement().getClassList().set(CURRENT_PARENT_CLASS, !isCurrent && hasCurrentChild);
            if (!item.getItems().isEmpty()) {
                item.setExpanded(hasCurrentChild);
            }
            if (isCurrent) {
                item.getElement().setAttribute("current", "true");
            } else {
                item.getElement().removeAttribute("current");
            }

            hasCurrentItem = hasCurrentItem || isCurrent || hasCurrentChild;
        }
        return hasCurrentItem;
    }

    private String normalize(String value) {
        // Null labels become empty, which contains only the empty query.
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    @Override
    public String getI18nPrefix() {
        // Empty prefix, so menu title keys are used as complete i18n keys.
        return "";
    }
}
